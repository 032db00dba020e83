/*
 * Stateless: each call decodes its key from Base64 and creates a fresh RSA cipher, and nothing is
 * kept between calls.
 */
package crypto;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA sealing of the stamina SDK's records: sealed with the private key, opened with the public key.
 * Keys are Base64 text, the private key PKCS#8 and the public key X.509.
 */
public final class Cipher {
    /**
     * PKCS#1 v1.5 padding: one call takes at most the key size in bytes minus 11. For a 2048-bit
     * key that is 245 bytes, and the sealed output is exactly 256 bytes.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private Cipher() {
    }

    public static byte[] encrypt(byte[] data, String privateKey) throws Exception {
        // Bad Base64, a key in the wrong format or over-long data all reach the caller as
        // exceptions.
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP)));
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(RSA);
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        return c.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(RSA);
        c.init(javax.crypto.Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }
}
