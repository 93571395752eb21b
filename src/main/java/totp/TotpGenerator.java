package totp;

import android.content.Context;
import android.util.Base64;

import com.teltatec.pingidsdkv2.SecurePreferences;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import keystore.KeyManager;

/**
 * RFC 6238 passcodes: HMAC-SHA1, 6 digits, the stored window size as the step. The secret is
 * stored as the server sent it, encrypted to the device's RSA key, and decrypted for each use.
 */
public class TotpGenerator {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final TotpGenerator instance = new TotpGenerator();

    public static class NoEncryptedSecretException extends Exception {
        NoEncryptedSecretException(String message) {
            super(message);
        }
    }

    public static class DecryptionException extends Exception {
        DecryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class UriBuildException extends Exception {
        UriBuildException(String message) {
            super(message);
        }
    }

    public static TotpGenerator getInstance() {
        return instance;
    }

    /**
     * @return the decrypted secret, or null when none is stored or it will not decrypt
     */
    public String getSecretWithDecryption(Context context) {
        try {
            return decrypt(context);
        } catch (NoEncryptedSecretException | DecryptionException e) {
            return null;
        }
    }

    private String decrypt(Context context) throws NoEncryptedSecretException, DecryptionException {
        String encrypted = SecurePreferences.getInstance().getTotpSecret(context);
        if (encrypted == null) {
            throw new NoEncryptedSecretException("No TOTP secret stored");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyManager.getRsaPrivateKey());
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new DecryptionException("TOTP secret will not decrypt", e);
        }
    }

    /**
     * @return the passcode of the current window
     */
    public TokenWindow getTotp(Context context) throws NoEncryptedSecretException, DecryptionException, UriBuildException {
        byte[] key = base32Decode(decrypt(context));
        long stepMillis = SecurePreferences.getInstance().getWindowSize(context) * 1000L;
        long counter = System.currentTimeMillis() / stepMillis;
        return new TokenWindow(passcode(key, counter), (counter + 1) * stepMillis);
    }

    static String passcode(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
            return String.format(Locale.ENGLISH, "%06d", binary);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32Decode(String secret) throws UriBuildException {
        String clean = secret.replace("=", "").toUpperCase(Locale.ENGLISH);
        if (clean.isEmpty()) {
            throw new UriBuildException("Empty TOTP secret");
        }
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new UriBuildException("TOTP secret is not Base32");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.put((byte) (buffer >> bits));
            }
        }
        return out.array();
    }
}
