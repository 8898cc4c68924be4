package app.auth;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;


/**
 * One Bus for the whole process. Posters and subscribers must use this same instance.
 * Network replies are posted from OkHttp's threads; they reach the subscribers on the main looper.
 */
public class BusProvider {

    private static final Bus bus = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> super.post(event));
            }
        }
    };

    public static Bus getBus() {
        return bus;
    }
}
