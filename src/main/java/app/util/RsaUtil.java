/*
 * Encrypts text with RSA under PKCS#1 v1.5 padding and returns Base64 without line breaks.
 * buildPublicKey builds a public key from a Base64 modulus and exponent. setPublicKey stores it
 * and encrypt then uses it, while encryptWithKey takes a key directly. Failures are logged or
 * printed and reported as null.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public abstract class RsaUtil {
	private static final String TAG = "RsaUtil";
	private static final String[] PRIVATE_KEY_FIELDS = new String[] { "Modulus", "Exponent", "P", "Q", "DP", "DQ",
			"InverseQ", "D" };

	private static final String[] PUBLIC_KEY_FIELDS = new String[] { "Modulus", "Exponent" };

	private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/**
	 * Null until setPublicKey runs. Calling encrypt before that fails inside encryptWithKey, and
	 * null is returned.
	 */
	private static RSAPublicKey publicKey = null;
	private static RSAPrivateKey privateKey = null;

	public static RSAPublicKey buildPublicKey(String modulus, String exponent) {
		// Malformed Base64 throws IllegalArgumentException here, outside the try block, so it
		// reaches the caller instead of producing null.
		final byte[] modulb64 = Base64.decode(modulus, Base64.NO_WRAP);
		final byte[] expb64 = Base64.decode(exponent, Base64.NO_WRAP);

		try {
			KeyFactory cliphoneFactory = KeyFactory.getInstance("RSA");
			// Signum 1 reads each byte array as an unsigned big-endian magnitude, so a leading
			// byte of 0x80 or above does not turn the value negative.
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulb64), new BigInteger(1, expb64));
			return (RSAPublicKey) cliphoneFactory.generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.logInfo(RsaUtil.TAG, e.getMessage());
		} catch (InvalidKeySpecException e) {
			LogUtil.logInfo(RsaUtil.TAG, e.getMessage());
		}

		return null;
	}

	public static String encrypt(String msg) {
		return encryptWithKey(msg, publicKey);
	}

	public static String encryptWithKey(String msg, PublicKey key) {
		try {
			// The UTF-8 encoding means block limits count bytes, not characters.
			byte[] content = msg.getBytes("UTF-8");

			// 获取Cipher
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);

			// 初始化，设置为加密模式
			cipher.init(Cipher.ENCRYPT_MODE, key);

			int blockSize = cipher.getBlockSize();

			// Content of at most one block is encrypted with a single doFinal call.
			if (content.length <= blockSize) {
				// 加密
				byte[] result = cipher.doFinal(content);

				return Base64.encodeToString(result, Base64.NO_WRAP);
			} else {
				ByteArrayInputStream bis = new ByteArrayInputStream(content);
				byte[] buffer = new byte[blockSize];

				// 分段加密
				int byteRead = 0;
				byteRead = bis.read(buffer, 0, blockSize);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// Each chunk of up to blockSize bytes is encrypted on its own and the ciphertexts
				// are concatenated. For example, content of two and a half blocks takes three
				// doFinal calls, so the receiver must split the result into modulus-sized pieces.
				while (byteRead > 0) {
					// The last chunk may be shorter; copying exactly byteRead bytes keeps stale
					// bytes from the previous chunk out of it.
					byte[] readBytes = new byte[byteRead];
					System.arraycopy(buffer, 0, readBytes, 0, byteRead);
					byte[] enBytes = cipher.doFinal(readBytes);
					bos.write(enBytes, 0, enBytes.length);

					byteRead = bis.read(buffer, 0, blockSize);
				}

				byte[] result = bos.toByteArray();
				String eB = Base64.encodeToString(result, Base64.NO_WRAP);

				bis.close();
				bos.close();

				return eB;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Replaces the shared key that every later encrypt call uses.
	 */
	public static void setPublicKey(RSAPublicKey key) {
		publicKey = key;
	}
}
