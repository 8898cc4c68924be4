/*
 * Read-only wrapper around one StatusResponse; its package-private constructor means only app.auth
 * code creates it.
 */
package app.auth;

import app.api.StatusResponse;

public class AuthResponseHolder {

    private StatusResponse response;

    AuthResponseHolder(StatusResponse response) {
        this.response = response;
    }

    public StatusResponse getResponse() {
        return response;
    }
}
