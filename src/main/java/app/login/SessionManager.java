/*
 * Holds session state for the process: JWT claims for the user, a key pair, a public key string
 * and an access token, each null until set. getInstance creates one shared instance lazily, and
 * code anywhere can reach it; each setter simply overwrites the stored value.
 */
package app.login;

import java.security.KeyPair;

import io.jsonwebtoken.Claims;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SessionManager {
    public static final Companion companion = new Companion(null);
    private Claims user;
    private KeyPair keyPair;
    private String publicKey;
    private String accessToken;

    private static SessionManager instance;

    /**
     * Returns the current instance without creating one, so it is null before the first
     * getInstance call or after setInstance(null).
     */
    public static final SessionManager peekInstance() {
        return instance;
    }

    public static final void setInstance(SessionManager sessionManager) {
        instance = sessionManager;
    }

    public static final SessionManager getInstance() {
        return companion.getInstance();
    }

    private SessionManager() {

    }

    public /* synthetic */ SessionManager(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class Companion {
        private Companion() {

        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Creates the instance on the first call and returns that same one afterwards, until
         * setInstance replaces it.
         */
        public final SessionManager getInstance() {
            if (SessionManager.peekInstance() == null) {
                SessionManager.setInstance(new SessionManager(null));
            }
            return SessionManager.peekInstance();
        }
    }

    public final Claims getUser() {
        return this.user;
    }

    public final KeyPair getKeyPair() {
        return this.keyPair;
    }

    public final String getPublicKey() {
        return this.publicKey;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final void setUser(Claims jwtClaims) {
        this.user = jwtClaims;
    }

    public final void setKeyPair(KeyPair keyPair2) {
        this.keyPair = keyPair2;

    }

    public final void setPublicKey(String str) {
        this.publicKey = str;
    }

    public final void setAccessToken(String str) {
        this.accessToken = str;
    }
}
