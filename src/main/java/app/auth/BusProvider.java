package app.auth;
import com.squareup.otto.Bus;


/**
 * One Bus for the whole process. Posters and subscribers must use this same instance.
 */
public class BusProvider {

    private static final Bus bus = new Bus();

    public static Bus getBus() {
        return bus;
    }
}
