/*
 * Builds RSA keys from Base64-encoded modulus and exponent strings and keeps a public key and a
 * private key in static fields set through the setters. Both builders decode each string into
 * bytes, read the bytes as an unsigned big-endian BigInteger, and pass the pair to the platform
 * RSA KeyFactory. The private builder uses only the modulus and the private exponent.
 */
package app.util4;

import util.TagLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public abstract class RsaKeys {

    private static final String TAG = "RsaKeys";

    private static final String[] PRIVATE_KEY_FIELDS = {"Modulus", "Exponent",
            "P", "Q", "DP", "DQ", "InverseQ", "D"};

    private static final String[] PUBLIC_KEY_FIELDS = {"Modulus", "Exponent",};

    private static String transformation = "RSA/ECB/PKCS1Padding";

    private static RSAPublicKey publicKey = null;
    private static RSAPrivateKey privateKey = null;

    /**
     * Returns null, after printing the stack trace, when the factory rejects the spec or RSA is
     * unavailable. A malformed Base64 string is not caught here, so the decoder's exception
     * reaches the caller.
     */
    public static RSAPrivateKey buildPrivateKey(String modulus, String privateExponent) {
        PrivateKey key = null;
        try {
            byte[] exBytes = android.util.Base64.decode(privateExponent, 2);
            byte[] modBytes = android.util.Base64.decode(modulus, 2);
            // Signum 1 makes the number positive, so a leading byte of 0x80 or higher is not read
            // as a sign bit.
            BigInteger modulus1 = new BigInteger(1, modBytes);
            BigInteger exponent = new BigInteger(1, exBytes);
            RSAPrivateKeySpec rsaPriKeySpec = new RSAPrivateKeySpec(modulus1, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            key = fact.generatePrivate(rsaPriKeySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return (RSAPrivateKey) key;
    }

    /**
     * Decoding happens outside the try block, so only factory failures are logged and turned into
     * a null return.
     */
    public static RSAPublicKey buildPublicKey(String modulus, String exponent) {
        byte[] modulusBytes = android.util.Base64.decode(modulus, 2);
        byte[] exponentBytes = android.util.Base64.decode(exponent, 2);
        BigInteger mod = new BigInteger(1, modulusBytes);
        BigInteger exp = new BigInteger(1, exponentBytes);

        RSAPublicKey pubKey;
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
            pubKey = (RSAPublicKey) fact.generatePublic(keySpec);
            return pubKey;
        } catch (NoSuchAlgorithmException e) {
            TagLog.info(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            TagLog.info(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Replaces the process-wide key. The builders above do not call the setters, so a built key is
     * stored here only if the caller passes it in.
     */
    public static void setPrivateKey(RSAPrivateKey privateKey) {
        RsaKeys.privateKey = privateKey;
    }

    public static void setPublicKey(RSAPublicKey publicKey) {
        RsaKeys.publicKey = publicKey;
    }
}
