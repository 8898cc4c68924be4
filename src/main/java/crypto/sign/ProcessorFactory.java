/*
 * Contract creating a Processor for a given signature algorithm and key.
 */
package crypto.sign;

import java.security.Key;
import io.jsonwebtoken.SignatureAlgorithm;


public interface ProcessorFactory {

    Processor createProcessor(SignatureAlgorithm algorithm, Key key);

}
