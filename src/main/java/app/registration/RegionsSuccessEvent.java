package app.registration;

import app.model.RegionsResponse;

/**
 * Posted when the global region list returns status "success"; subscribers store its regions.
 */
public final class RegionsSuccessEvent {

    private final RegionsResponse response;

    public RegionsSuccessEvent(RegionsResponse response) {
        this.response = response;
    }

    public final RegionsResponse getResponse() {
        return this.response;
    }
}
