/*
 * Makes logback's rolling file appender write encrypted log files. Every output stream it is given
 * is wrapped so that bytes pass through an AES/CFB8 cipher and are then Base64-encoded before
 * reaching the file. The AES key and a 16-byte IV are kept in SecurePreferences as Base64 text:
 * generated on first use, then reloaded, so later runs use the same key and IV. The cipher is set
 * up once in the constructor, and that single instance wraps each stream.
 */
package logging;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.teltatec.pingidsdkv2.SecurePreferences;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedRollingFileAppender<E> extends RollingFileAppender<E> {
    private Context context;
    private Cipher cipher;

    /**
     * context must be assigned before initCipher, because loading or saving the key and IV goes
     * through SecurePreferences with it.
     */
    public EncryptedRollingFileAppender(Context context) {
        this.context = context;
        initCipher();

    }

    /**
     * Exceptions are printed and swallowed, so after a failure the field may be null or may hold
     * an uninitialized cipher. The constructor ignores the return value.
     */
    private Cipher initCipher() {
        try {
            // CFB8 encrypts byte by byte, so no padding is needed and the output is as long as the
            // input.
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            Key key = createOrLoadKey();
            IvParameterSpec ivSpec = new IvParameterSpec(loadOrCreateIv());
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return cipher;
    }


    private Key createOrLoadKey() throws NoSuchAlgorithmException {
        Key key = null;
        // The key is saved as Base64 with NO_WRAP and decoded the same way here.
        String savedKey = SecurePreferences.getInstance().getLoggingEncryptionKey(context);
        if (savedKey != null) {
            byte[] decoded = Base64.decode(savedKey, Base64.NO_WRAP);
            key = new SecretKeySpec(decoded, "AES");
        }

        // Reached only when no key was saved. The new key is stored before it is used, so the next
        // run loads the same one.
        if (key == null) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(new SecureRandom());

            key = keyGen.generateKey();
            SecurePreferences
                    .getInstance()
                    .setLoggingEncryptionKey(context, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
        }
        return key;
    }

    private byte[] loadOrCreateIv() {
        String savedIv = SecurePreferences.getInstance().getLoggingEncryptionKeyIv(context);
        byte[] iv;
        // An empty saved string counts as missing and produces a fresh IV.
        if(savedIv != null && !savedIv.isEmpty() ){
            //Already in base64 chars
            iv = Base64.decode(savedIv, Base64.DEFAULT);
        }else {
            //fresh IV
            iv = new byte[16];
            // 16 bytes matches the AES block size, which CFB requires as the IV length.
            new SecureRandom().nextBytes(iv);
            SecurePreferences
                    .getInstance()
                    .setLoggingEncryptionKeyIv(context,
                            Base64.encodeToString(iv,Base64.DEFAULT));
        }
        return iv;
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        // Bytes flow from cipher to Base64 to file: the CipherOutputStream encrypts into the
        // URL-safe Base64 stream, which writes to the stream logback supplied.
        Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.URL_SAFE);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(base64OutputStream, cipher);
        super.setOutputStream(cipherOutputStream);
    }
}
