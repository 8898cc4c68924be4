/*
 * Contract creating a Verifier for a given signature algorithm and key.
 */
package crypto.sign;

import java.security.Key;
import io.jsonwebtoken.SignatureAlgorithm;


public interface VerifierFactory {

    Verifier createVerifier(SignatureAlgorithm algorithm, Key key);

}
