/*
 * Keeps the SDK's settings in the shared preferences file "pingidsdkv2.prefs", as a process-wide
 * singleton. Some values go through putEncrypted and getEncrypted, which use the key returned by
 * KeyManager.getAesKey. Each encrypted value is stored as Base64 ciphertext under its name, with
 * its IV stored in plain text under name + "_iv". The rest, such as flags, counters, the logging
 * key and the TOTP secret, are stored as they are. A SecretKey is used directly with AES/GCM. An
 * RSA private key instead gives an AES key, derived as the SHA-256 hash of its unsigned modulus
 * and used with AES/CBC.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import keystore.KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurePreferences {
    private static final Logger logger = LoggerFactory.getLogger(SecurePreferences.class);

    /**
     * Created eagerly when the class loads, so getInstance returns this one object. All state
     * lives in shared preferences, not in fields.
     */
    private static SecurePreferences instance = new SecurePreferences();

    public static SecurePreferences getInstance() {
        if (instance == null) {
            instance = new SecurePreferences();
        }
        return instance;
    }

    private SecurePreferences() {

    }

    /**
     * Encrypts value and stores the Base64 ciphertext under key and the Base64 IV under key +
     * "_iv". A null value removes key, because putString with null acts as remove, and leaves the
     * _iv entry in place. If a listed crypto exception is caught, nothing is written, the old
     * stored value stays, and an error is logged.
     */
    private void putEncrypted(Context context, String key, String value) {
        if (value == null) {
            context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                    .putString(key, null).apply();
            return;
        }

        String encryptedValue = null;
        byte[] iv = null;

        try {
            Key aesKey = KeyManager.getAesKey();

            Cipher cipher;
            // An RSA private key can't be used as an AES key, so a 256-bit AES key is derived from
            // its public modulus. Any other key is used as it is with GCM.
            if (aesKey instanceof PrivateKey) {
                //With a private key, the SHA-256 hash of its modulus serves as the AES key
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                RSAKey rsaKey = (RSAKey) aesKey;
                // BigInteger.toByteArray adds a zero byte when the top bit is set. A 2048-bit
                // modulus gives 257 bytes, which are trimmed to 256, so the hash covers the
                // unsigned modulus.
                var modulusBytes = rsaKey.getModulus().toByteArray();
                //Drop the leading sign byte
                if (modulusBytes[0] == 0) {
                    byte[] tmp = new byte[modulusBytes.length - 1];
                    System.arraycopy(modulusBytes, 1, tmp, 0, tmp.length);
                    modulusBytes = tmp;
                }
                var hash = MessageDigest.getInstance("SHA-256", "AndroidOpenSSL")
                        .digest(modulusBytes);
                // SHA-256 output is 32 bytes, so this is a 256-bit AES key. getEncrypted must
                // derive it the same way for stored values to decrypt.
                var newAesKey = new SecretKeySpec(hash, 0, 32, "AES");
                // No IV is passed, so the cipher picks one at init. getIV below returns it for
                // storage.
                cipher.init(Cipher.ENCRYPT_MODE, newAesKey);
                //Clear secret data
                Arrays.fill(modulusBytes, (byte) 0);
                Arrays.fill(hash, (byte) 0);
            } else {
                //Use secret key
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // As in the CBC branch, the cipher chooses the IV here, and it is read back after
                // doFinal.
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            }
            byte[] encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            encryptedValue = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            // getEncrypted needs this IV to decrypt, which is why it is stored next to the
            // ciphertext.
            iv = cipher.getIV();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();

        }

        // encryptedValue is null here only when an exception was caught above.
        if (encryptedValue != null) {
            context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                    .putString(key, encryptedValue).apply();
            // The ciphertext and the IV are written by two separate apply calls. getEncrypted
            // reads both.
            putPlain(context, key + "_iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        } else {
            SecurePreferences.logger.error("Couldn't get encryption result, the value of "
                    + key + " is not stored");
        }
    }

    /**
     * Reverses putEncrypted. It reads the Base64 ciphertext and the key + "_iv" entry, rebuilds
     * the cipher the same way from the current KeyManager key, and returns the decoded text. It
     * returns null when key is absent or a listed crypto exception occurs, so callers can't tell a
     * missing value from one that no longer decrypts.
     */
    private String getEncrypted(Context context, String key) {
        var encodedOnce = context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getString(key, null);
        if (encodedOnce == null) return null;

        String decryptedValue = null;
        var iv = Base64.decode(getPlain(context, key + "_iv"), Base64.NO_WRAP);
        final Key aesKey = KeyManager.getAesKey();

        try {
            Cipher cipher = null;
            if (aesKey instanceof SecretKey) {
                //Use secret key
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM authentication tag length in bits. The IV is the one saved at
                // encryption.
                cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            } else if (aesKey instanceof PrivateKey) {
                //With a private key, the SHA-256 hash of its modulus serves as the AES key
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                RSAKey rsaKey = (RSAKey) aesKey;
                // Must match the derivation in putEncrypted byte for byte, including the trim of
                // the sign byte, or the key will differ.
                var modulusBytes = rsaKey.getModulus().toByteArray();
                //Drop the leading sign byte
                if (modulusBytes[0] == 0) {
                    byte[] tmp = new byte[modulusBytes.length - 1];
                    System.arraycopy(modulusBytes, 1, tmp, 0, tmp.length);
                    modulusBytes = tmp;
                }
                var hash = MessageDigest.getInstance("SHA-256", "AndroidOpenSSL")
                        .digest(modulusBytes);
                var newAesKey = new SecretKeySpec(hash, 0, 32, "AES");
                cipher.init(Cipher.DECRYPT_MODE, newAesKey, new IvParameterSpec(iv));
                Arrays.fill(hash, (byte) 0);
            }
            var decryptedBytes = cipher.doFinal(Base64.decode(encodedOnce, Base64.NO_WRAP));
            decryptedValue = new String(decryptedBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException |
                NoSuchProviderException e) {
            e.printStackTrace();
        }
        return decryptedValue;
    }

    /**
     * Stores value unencrypted in the same file. putEncrypted also uses it for the _iv entry.
     */
    private void putPlain(Context context, String key, String value) {
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    private String getPlain(Context context, String key) {
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Stores the literal "paired", encrypted, under application_status. isPaired compares against
     * it, ignoring case.
     */
    public void setPaired(Context context) {
        putEncrypted(context, "application_status", "paired");
    }

    /**
     * Passing null removes application_status, so isPaired then returns false.
     */
    public void clearPaired(Context context) {
        putEncrypted(context, "application_status", null);
    }

    /**
     * Returns false when the entry is missing or fails to decrypt, since equalsIgnoreCase(null) is
     * false.
     */
    public boolean isPaired(Context context) {
        return "paired".equalsIgnoreCase(getEncrypted(context, "application_status"));
    }

    /**
     * As with the other putEncrypted setters, a null value removes the entry.
     */
    public void setDataCenter(Context context, String dataCenter) {
        putEncrypted(context, "data_center", dataCenter);
    }

    public String getDataCenter(Context context) {
        return getEncrypted(context, "data_center");
    }

    public void setMobileDeviceFp(Context context, String mobileDeviceFp) {
        putEncrypted(context, "mobile_device_fp", mobileDeviceFp);
    }

    public String getMobileDeviceFp(Context context) {
        return getEncrypted(context, "mobile_device_fp");
    }

    public void setMobileDeviceMarketName(Context context, String mobileDeviceName) {
        putEncrypted(context, "mobile_device_market_name", mobileDeviceName);
    }

    public String getMobileDeviceMarketName(Context context) {
        return getEncrypted(context, "mobile_device_market_name");
    }

    public void setMobileDeviceId(Context context, String mobileDeviceId) {
        putEncrypted(context, "mobile_device_id", mobileDeviceId);
    }

    public void setInstalledAppId(Context context, String installedAppId) {
        putEncrypted(context, "installed_app_id", installedAppId);
    }

    public String getMobileDeviceId(Context context) {
        return getEncrypted(context, "mobile_device_id");
    }

    public String getInstalledAppId(Context context) {
        return getEncrypted(context, "installed_app_id");
    }

    public void setServerPublicKey(Context context, String serverPublicKey) {
        putEncrypted(context, "spk", serverPublicKey);
    }

    public String getServerPublicKey(Context context) {
        return getEncrypted(context, "spk");
    }

    public void setMobileDeviceHash(Context context, String mobileDeviceHash) {
        putEncrypted(context, "mdhash", mobileDeviceHash);
    }

    public String getMobileDeviceHash(Context context) {
        return getEncrypted(context, "mdhash");
    }

    public void setFcmRegistrationToken(Context context, String token) {
        putEncrypted(context, "fcm_registration_token", token);
    }

    /**
     * An empty stored token is reported as null, so callers such as PairingRequest see both cases
     * as no token.
     */
    public String getFcmRegistrationToken(Context context) {
        String fcmRegToken = getEncrypted(context, "fcm_registration_token");
        if (fcmRegToken != null && fcmRegToken.isEmpty()) {
            return null;
        } else {
            return fcmRegToken;
        }
    }

    public void setSessionAuthKey(Context context, String sessionAuthKey) {
        putEncrypted(context, "snak", sessionAuthKey);
    }

    public String getSessionAuthKey(Context context) {
        return getEncrypted(context, "snak");
    }

    /**
     * Read directly, not through getEncrypted.
     */
    public String getLoggingEncryptionKey(Context context) {
        return context.getSharedPreferences("pingidsdkv2.prefs"
                , Context.MODE_PRIVATE).getString("logging_encryption_key", null);
    }

    /**
     * Like the logging key, stored and read as plain text, not through putEncrypted.
     */
    public String getLoggingEncryptionKeyIv(Context context) {
        return context.getSharedPreferences("pingidsdkv2.prefs"
                , Context.MODE_PRIVATE).getString("logging_encryption_key_iv", null);
    }

    public void setLoggingEncryptionKey(Context context, String key) {
        putPlain(context, "logging_encryption_key", key);
    }

    public void setLoggingEncryptionKeyIv(Context context, String iv) {
        putPlain(context, "logging_encryption_key_iv", iv);
    }

    /**
     * Stored as the server sent it, encrypted to the device's RSA key.
     */
    public void setTotpSecret(Context context, String secret) {
        putPlain(context, "totp_secret", secret);
    }

    public String getTotpSecret(Context context) {
        // Returned exactly as setTotpSecret stored it, or null if it was never set.
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getString("totp_secret", null);
    }

    public int getWindowSize(Context context) {
        // Returns -1 when no window size has been stored.
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getInt("window_size", -1);
    }

    public void setWindowSize(Context context, int windowSize) {
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                .putInt("window_size", windowSize).apply();
    }

    /**
     * True once the server confirmed a passcode of this device.
     */
    public boolean getTotpState(Context context) {
        // Also set to true directly by FinalizePairingCallback when a one-time-passcode
        // authenticator completes pairing, and set back to false by reset.
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getBoolean("totp_state", false);
    }

    public void setTotpState(Context context, boolean state) {
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("totp_state", state).apply();
    }

    public void setAllowNotification(Context context, boolean allow) {
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("allow_notifications", allow).apply();
    }

    /**
     * Time of the last successful attestation, in milliseconds since the epoch.
     */
    public void setSafetyNetLastTime(Context context, long time) {
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                .putLong("safetynet_last_time", time).apply();
    }

    /**
     * Returns 0 when no attestation succeeded yet.
     */
    public long getSafetyNetLastTime(Context context) {
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getLong("safetynet_last_time", 0);
    }

    /**
     * Clears the paired status and the TOTP state, so the device reads as not paired.
     */
    public void reset(Context context) {
        // Other entries, such as the data center, device ids and keys, are kept.
        clearPaired(context);
        setTotpState(context, false);
    }

    public boolean isAllowNotifications(Context context) {
        // Defaults to true, so notifications count as allowed until setAllowNotification(false) is
        // called.
        return context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
                .getBoolean("allow_notifications", true);
    }

    public void setPostureExpiry(Context context, long expiry) {
        // The long is stored as its decimal string so it can go through putEncrypted.
        // getPostureExpiry parses it back.
        putEncrypted(context, "snpet", String.valueOf(expiry));
    }

    public long getPostureExpiry(Context context) {
        String expiryStr = getEncrypted(context, "snpet");
        // Returns 0 when nothing is stored or the value fails to decrypt.
        if (expiryStr == null) {
            return 0;
        }
        return Long.parseLong(expiryStr);
    }

    public void setJwtSigningAlgorithm(Context context, String jwtSigningAlgorithm) {
        putEncrypted(context, "jwtsa", jwtSigningAlgorithm);
    }

    public String getJwtSigningAlgorithm(Context context) {
        return getEncrypted(context, "jwtsa");
    }
}
