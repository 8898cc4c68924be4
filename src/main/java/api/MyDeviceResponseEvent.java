package api;

import app.api.ApiResponse;

/**
 * Posted when the logout request returns status "success".
 */
public class MyDeviceResponseEvent {

    private final ApiResponse response;

    public MyDeviceResponseEvent(ApiResponse response) {
        this.response = response;
    }

    public ApiResponse getResponse() {
        return response;
    }
}
