/*
 * Collects SHA-256 fingerprints of the running app's own signing certificates as Base64 strings in
 * a Gson JsonArray.
 */
package attestation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SigningCertificates {

    /**
     * Returns an empty array when the package lookup fails. If certificate parsing fails partway
     * through the loop, the hashes gathered before the failure are still returned, and the
     * remaining signatures are skipped.
     */
    public static JsonArray getSigningCertificateHashes(Context context) {

        List<String> hashes = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            // GET_SIGNATURES makes the package manager fill info.signatures, which the loop below
            // walks.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);


            for (Signature signature : info.signatures) {
                byte[] cert = signature.toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Hashes the DER encoding of the parsed certificate, so each digest is 32 bytes
                // before encoding.
                byte[] certificateHash = md.digest(c.getEncoded());
                // NO_WRAP keeps each 44-character string free of line breaks, so it sits cleanly
                // in the JSON array.
                hashes.add(Base64.encodeToString(certificateHash, Base64.NO_WRAP));
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (CertificateException ignored) {
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        return gson.toJsonTree(hashes).getAsJsonArray();
    }

}
