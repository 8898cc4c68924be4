/*
 * Bus event wrapping the response of a successful public key request; the constructor throws on a
 * null response, so the getter never returns null.
 */
package app.login;

import app.model.PublicKeyResponse;

import kotlin.jvm.internal.Intrinsics;

public final class PublicKeyResult {
    private PublicKeyResponse response;

    public PublicKeyResult(PublicKeyResponse publicKeyResponse) {
        Intrinsics.checkNotNullParameter(publicKeyResponse, "publicKeyResponse");
        this.response = publicKeyResponse;
    }

    public final PublicKeyResponse getResponse() {
        return this.response;
    }
}
