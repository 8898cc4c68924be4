/*
 * Bus event that a successful login posts, wrapping its login response; the constructor throws if
 * the response is null.
 */
package app.login;

import app.model.LoginResponse;

import kotlin.jvm.internal.Intrinsics;

public final class JwtResult {
    private LoginResponse response;

    public JwtResult(LoginResponse loginResponse) {
        Intrinsics.checkNotNullParameter(loginResponse, "jwtCallBackUrlResponse");
        this.response = loginResponse;
    }

    public final LoginResponse getResponse() {
        return this.response;
    }
}
