/*
 * Wraps the jjwt library for RSA tokens. It parses a public key from PEM text, checks a token's
 * signature, reads claims with no signature check, builds RS256 tokens from a private key and
 * makes new key pairs. Claim lookup, expiry checks and encryption go through ExpiringToken.
 * isExpired and encrypt turn failures into a fixed result instead of an exception.
 */
package app.login

import app.common.AppUtils
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.io.Encoders
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import org.apache.commons.codec.binary.Base64
import app.token.ExpiringToken
class JwtHelper {

    fun isValid(token: String):Boolean{
        return false
    }

    fun verifyToken(token: String, publicKey: RSAPublicKey): Claims {
        // parseSignedClaims throws a JwtException when the token is malformed or its signature
        // doesn't match publicKey, so any Claims returned here has passed that check.
        val claims = Jwts.parser()
            .verifyWith(publicKey)
            .build()
            .parseSignedClaims(token)
            .payload
        return claims
    }

    fun getUnsignedClaims(mJwtToken: String):Claims {
        // Keep "header.payload." and drop the signature part
        val unsignedToken = mJwtToken.substring(
            0,
            mJwtToken.lastIndexOf('.') + 1
        )
        // jjwt 0.12 reads a token without a signature only under an unsecured header ("alg":"none")
        val unsecuredToken = Encoders.BASE64URL.encode("{\"alg\":\"none\"}".toByteArray(Charsets.UTF_8)) +
            unsignedToken.substring(unsignedToken.indexOf('.'))
        val claims = Jwts.parser()
            .unsecured()
            .build()
            .parseUnsecuredClaims(unsecuredToken)
            .payload
        return claims
    }

    /** The claim [claim] of [token] as text, null when the token has no such claim; throws when the token can't be read. */
    fun getClaim(token: String?, claim: String): String? {
        return ExpiringToken(token).encrypt(claim).asString()
    }

    /** true when [token] can't be read or its expiry time ("exp") has passed. */
    fun isExpired(token: String?): Boolean {
        return try {
            // Any exception thrown while creating or checking the token yields true, so unreadable
            // input counts as expired.
            !ExpiringToken(token).verify(0L)
        } catch (e: Exception) {
            true
        }
    }

    @Throws(Exception::class)
    fun encrypt(key: String?, data: String?): String? {
        // A key that AppUtils.isEmptyOrNull rejects gives null without touching data. A null data
        // throws at data!!, and the catch below turns that into null as well.
        return if (!AppUtils.isEmptyOrNull(key)) {
            try {
                ExpiringToken(key!!).encrypt(data!!).asString()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
    }

    fun createToken(
        issuer: String,
        subject: String,
        myPrivateKey: RSAPrivateKey,
        claims: Map<String, Any>
    ): String {
        // compact() produces the signed header.payload.signature string.
        val token: String = Jwts.builder()
            .issuer(issuer)
            .subject(subject)
            .claims(claims)
            .signWith(SignatureAlgorithm.RS256, myPrivateKey)
            .compact()
        return token
    }

    @Throws(Exception::class)
    fun parsePublicKey(publicKey: String): RSAPublicKey {
        // Removes line feeds and the PEM begin and end lines. What remains is the base64 of the
        // DER-encoded X.509 key that X509EncodedKeySpec expects.
        val publicKeyPEM = publicKey.replace(Regex("\\n"), "")
            .replace(
                "-----BEGIN PUBLIC KEY-----",
                ""
            )
            .replace(
                "-----END PUBLIC KEY-----",
                ""
            )
        val kf = KeyFactory.getInstance("RSA")
        val decoded: ByteArray = Base64.decodeBase64(publicKeyPEM.toByteArray(Charsets.UTF_8))
        val keySpec: X509EncodedKeySpec =
            X509EncodedKeySpec(decoded)
        return kf.generatePublic(keySpec) as RSAPublicKey
    }

    fun generateKeyPair(): KeyPair {
        val keyGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
        // Each call creates a new 2048-bit RSA key pair; nothing is cached.
        keyGenerator.initialize(2048)
        val kp = keyGenerator.genKeyPair()
        return kp
    }
}
