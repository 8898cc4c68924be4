/*
 * Contract returning whether decoded header and payload bytes pass verification.
 */
package crypto.sign;

public interface Verifier {

    boolean verify(byte[] decodedHeader, byte[] decodedPayload);

}
