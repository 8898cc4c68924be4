package api;

import app.api.RegisterDeviceResponse;

/**
 * Posted when the server has stored this device's push token (status "success").
 */
public class PushTokenResponseEvent {

    private final RegisterDeviceResponse response;

    public PushTokenResponseEvent(RegisterDeviceResponse response) {
        this.response = response;
    }

    public RegisterDeviceResponse getResponse() {
        return response;
    }
}
