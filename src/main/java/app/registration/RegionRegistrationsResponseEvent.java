package app.registration;

import app.model.RegionRegistrationsResponse;

/**
 * Posted when the region registrations lookup returns: for each region, the accounts that the
 * sent e-mails hold there.
 */
public final class RegionRegistrationsResponseEvent {

    private final RegionRegistrationsResponse response;

    public RegionRegistrationsResponseEvent(RegionRegistrationsResponse response) {
        this.response = response;
    }

    public final RegionRegistrationsResponse getResponse() {
        return this.response;
    }
}
