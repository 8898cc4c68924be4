/*
 * Builds Android Handlers, optionally asynchronous, and exposes a coroutine dispatcher bound to
 * the main looper. Async handlers are made through reflection. On API 28 and later this uses
 * Handler.createAsync; earlier versions use the hidden constructor taking a looper, callback and
 * boolean. A plain Handler is used when that constructor is absent.
 */
package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

class MainHandlerFactory {
    companion object{
        /**
         * This is null when creating the handler throws, because runCatching swallows the
         * reflection error, so callers must handle null.
         */
        @JvmField
        val mainHandler: HandlerDispatcher? = runCatching {
            createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
        }.getOrNull()


        @Volatile
        private var choreographer: Choreographer? = null

        @JvmStatic
        fun createHandler(looper: Looper, async: Boolean): Handler {
            if (async) {
                if (Build.VERSION.SDK_INT >= 28) { // Calling `Handler.createAsync`.
                    val providerMethod = Handler::class.java.getDeclaredMethod(
                        "createAsync",
                        Looper::class.java
                    )
                    return providerMethod.invoke(null, looper) as Handler
                } else {
                    // Only NoSuchMethodException falls back to a plain Handler. Other reflection
                    // failures, including those from newInstance, propagate to the caller.
                    val constructor: Constructor<Handler> = try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            java.lang.Boolean.TYPE
                        )
                    } catch (e: NoSuchMethodException) {
                        // Somehow missed this ctor, fallback to the public version.
                        return Handler(looper)
                    }
                    return constructor.newInstance(looper, null, true)
                }
            } else {
                return Handler(looper)
            }

        }
    }
}
