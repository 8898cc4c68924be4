package app.organisation;

/**
 * Posted when an organisation lookup returns status "success".
 */
public class OrganisationResponseEvent {

    private final OrganisationResponse response;

    public OrganisationResponseEvent(OrganisationResponse response) {
        this.response = response;
    }

    public OrganisationResponse getResponse() {
        return response;
    }
}
