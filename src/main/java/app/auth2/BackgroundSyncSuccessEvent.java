package app.auth2;

import model.SyncResponse;

/**
 * Bus event of a successful background sync: the response and the region (apiPath) it was sent
 * for.
 */
public class BackgroundSyncSuccessEvent {

    private SyncResponse response;
    private String apiPath;

    BackgroundSyncSuccessEvent(SyncResponse response, String apiPath) {

        this.response = response;
        this.apiPath = apiPath;

    }

    public SyncResponse getResponse() {

        return response;

    }

    /**
     * Returns the apiPath given at construction, the region whose data the response holds.
     */
    public String getSourceTag() {

        return apiPath;

    }

}
