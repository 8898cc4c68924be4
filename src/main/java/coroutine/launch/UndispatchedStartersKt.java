package coroutine.launch;






import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;



public final class UndispatchedStartersKt {
    public UndispatchedStartersKt() {
    }

    // Runs the block in the calling thread with the completion's context installed
    public static final <R, T> void startUndispatched(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Object result;
        Continuation realCompletion = completion;
        // The context is read from the original completion, not from the probed one.
        completion = DebugProbesKt.probeCoroutineCreated(completion);

        try {
            CoroutineContext context = realCompletion.getContext();
            // The context is restored in finally, so the thread gets its previous context back
            // even when the block throws.
            Object oldValue = ThreadContextKt.updateThreadContext(context, null);

            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, completion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable e) {
            // A throw from the block completes the coroutine with a failure instead of propagating
            // to the caller.
            Result.Companion companion = Result.Companion;
            result = ResultKt.createFailure(e);
            // A Result is its value or failure itself (Result.constructor-impl returns its argument).
            completion.resumeWith(result);
            return;
        }

        // A suspended block resumes completion itself later, so it must not be resumed here as
        // well.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        Result.Companion companion = Result.Companion;
        completion.resumeWith(result);

    }

    // Returns the block's result directly, or the suspension marker if the coroutine has not completed yet
    public static final <T, R> Object startUndispatchedOrReturn(ScopeCoroutine<? super T> coroutine, R receiver, Function2<? super R, ? super Continuation<? super T>, ? extends Object> block) {
        try {
            Object result;
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, coroutine);
            } catch (Throwable e) {
                // A throw is kept as a completion state rather than rethrown here, so it goes
                // through the same path as a normal result.
                result = new CompletedExceptionally(e, false);
            }

            if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
                // A COMPLETING_WAITING_CHILDREN state falls through to the suspension marker. Any other state is
                // final: a failure is rethrown, and a value is unboxed and returned.
                if (state != JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    if (state instanceof CompletedExceptionally) {
                        throw ((CompletedExceptionally) state).cause;
                    }
                    return JobSupportKt.unboxState(state);
                }
            }

            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        } catch (Throwable t) {
            // Rethrows unchecked, keeping the original throwable type.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
