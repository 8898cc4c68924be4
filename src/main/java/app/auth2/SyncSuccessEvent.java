/*
 * Carries a successful SyncResponse together with the apiPath that SyncManager received, which
 * getSourceTag returns.
 */
package app.auth2;

import model.SyncResponse;

public class SyncSuccessEvent {

    private SyncResponse response;
    private String apiPath;

    SyncSuccessEvent(SyncResponse response, String apiPath) {

        this.response = response;
        this.apiPath = apiPath;

    }

    public SyncResponse getResponse() {

        return response;

    }

    public String getSourceTag() {

        return apiPath;

    }

}
