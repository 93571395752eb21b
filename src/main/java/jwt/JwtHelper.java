package jwt;

import android.content.Context;
import android.util.Base64;

import com.teltatec.pingidsdkv2.SecurePreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import keystore.KeyManager;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.ErrorCodeValidator;
import org.jose4j.jwt.consumer.ErrorCodes;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

/**
 * Signs the device's JSON with its EC key and checks what the server signed with the key that
 * pairing stored.
 */
public class JwtHelper {

    public static String sign(Context context, String json) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(json);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setKey(KeyManager.getEcPrivateKey());
        return jws.getCompactSerialization();
    }

    /**
     * Checks the signature only: the SDK's exp claims are in milliseconds, which claim validators
     * read as seconds.
     *
     * @return the payload JSON
     * @throws InvalidJwtException for a string that is no JWS
     * @throws InvalidKeySpecException when no server key is stored, or the signature does not
     *                                 verify with it
     */
    public static String verify(Context context, String jws)
            throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidJwtException {
        JsonWebSignature signature = new JsonWebSignature();
        try {
            signature.setCompactSerialization(jws);
        } catch (JoseException e) {
            throw new InvalidJwtException("Not a JWS: " + e.getMessage(),
                    new ErrorCodeValidator.Error(ErrorCodes.MISCELLANEOUS, e.getMessage()), e, null);
        }

        String storedKey = SecurePreferences.getInstance().getServerPublicKey(context);
        if (storedKey == null) {
            throw new InvalidKeySpecException("No server public key stored");
        }
        String alg = signature.getAlgorithmHeaderValue();
        byte[] encodedKey = Base64.decode(storedKey, Base64.DEFAULT);
        PublicKey serverKey = KeyFactory.getInstance(alg != null && alg.startsWith("ES") ? "EC" : "RSA")
                .generatePublic(new X509EncodedKeySpec(encodedKey));

        signature.setKey(serverKey);
        try {
            if (signature.verifySignature()) {
                return signature.getUnverifiedPayload();
            }
        } catch (JoseException e) {
            throw new InvalidKeySpecException("The signature does not verify with the stored server key", e);
        }
        throw new InvalidKeySpecException("The signature does not verify with the stored server key");
    }

    /**
     * @return the payload JSON of a compact JWT, unchecked; null for a string that is not a JWT
     */
    public static String decodeJwtPayload(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
