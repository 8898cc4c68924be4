/*
 * Contract turning a byte array into another, failing with SignatureException.
 */
package crypto.sign;
import io.jsonwebtoken.security.SignatureException;


public interface Processor {

    byte[] process(byte[] bytes) throws SignatureException;

}
