package app.auth;

import bus.MessageBus;

/**
 * One MessageBus for the whole process. Posters and subscribers must use this same instance.
 */
public class BusProvider {

    private static final MessageBus bus = new MessageBus();

    public static MessageBus getBus() {
        return bus;
    }
}
