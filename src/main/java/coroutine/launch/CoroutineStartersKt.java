/*
 * Starts coroutines through their dispatcher. Each start intercepts the continuation and resumes
 * it with Unit through resumeCancellableWith. If starting throws, resumeWithFailure first resumes
 * the completion with a failure Result and then rethrows the same throwable unchecked to the
 * caller. The $default entry point fills in a null cancellation handler when its mask requests the
 * default.
 */
package coroutine.launch;




import kotlinx.coroutines.internal.DispatchedContinuationKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


public final class CoroutineStartersKt {
    public CoroutineStartersKt() {
    }

    /**
     * Takes an already created continuation and starts it with no cancellation handler.
     */
    public static final void startCoroutineDispatched(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            Continuation c = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            // A successful Result is its value itself (Result.constructor-impl returns its argument).
            DispatchedContinuationKt.resumeCancellableWith(c, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }

    }

    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // Builds the coroutine from the block, receiver and completion, then wraps it with the
            // context's interceptor before resuming.
            Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(c, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }

    }

    // Bit 4 of the mask selects the default (null) cancellation handler
    public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    private static final void resumeWithFailure(Continuation<?> completion, Throwable e) {
        try {
            Result.Companion companion = Result.Companion;
            // The completion sees the failure first, and then the throwable is rethrown. The catch
            // routes it through sneakyThrow, so checked throwables escape without being declared.
            completion.resumeWith(ResultKt.createFailure(e));
            throw e;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
