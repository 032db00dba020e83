/*
 * Rebuilds a device code under a user token and appends an encrypted counter to form a binding
 * code. The incoming device code holds two comma-separated hex segments, each AES-decrypted with
 * the token's ASCII bytes as key; the first ten characters of each are joined into a 20-character
 * source. That source is split back into halves, each re-encrypted with a trailing comma, and the
 * counter is encrypted the same way. The three hex segments are joined by commas.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * DeviceCode Generation Utility Class.
 */

public abstract class DeviceCodeCrypto {


    /**
     * Tag passed to LogUtil; buildBindingCode enables it before logging.
     */
    private static final String logTag = "b";


    private static void appendHexByte(final StringBuffer sbf, final byte b) {
        final String chars = "0123456789ABCDEF";
        // The & 0x0F cancels the sign extension of the shift. Byte 0xA5 (-91) shifts to -6 and
        // masks to 10, giving 'A'; the low nibble 5 gives '5'.
        sbf.append(chars.charAt((b >> 4) & 0x0F));
        sbf.append(chars.charAt(b & 0x0F));
    }

    private static String decryptSegment(String codeSegment, String Key) {
        byte[] content_bytes = null;
        String content = null;
        try {
            // The key is the token's ASCII bytes, so its length must be a valid AES key size (16,
            // 24 or 32 bytes) or init throws. Any exception here, including a bad hex digit,
            // leaves content null.
            content_bytes = aesDecrypt(Key.getBytes("ASCII"), hexToBytes(codeSegment));
            // Decoded with the platform default charset.
            content = new String(content_bytes);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    private static String decryptDeviceCode(String userToken, String deviceCode) {
        String deviceCodeSrc = null;
        // Input without a comma returns null, and only the first two parts are used.
        if (deviceCode.contains(",")) {
            String[] splits = deviceCode.split(",");
            String first = splits[0];
            String second = splits[1];
            try {
                LogUtil.logInfo(logTag, "firsttoken " + first + ", secondtoken " + second);
                String src1 = decryptSegment(first, userToken);
                String src2 = decryptSegment(second, userToken);
                LogUtil.logInfo(logTag, "first " + src1 + ", second " + src2);
                if (src1 != null && !src1.isEmpty() && src1.length() >= 10) {
                    deviceCodeSrc = src1.substring(0, 10);
                }

                if (src2 != null && !src2.isEmpty() && src2.length() >= 10) {
                    String temp = src2.substring(0, 10);
                    deviceCodeSrc += temp;
                }

                // Length 20 is reached only when both segments yielded at least ten characters.
                if (deviceCodeSrc == null || deviceCodeSrc.length() != 20)
                    deviceCodeSrc = null;

            } catch (Exception e) {
                e.printStackTrace();
                deviceCodeSrc = null;
            }
        }
        return deviceCodeSrc;
    }

    private static String encryptSegment(String src, String Key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        LogUtil.logInfo(logTag, "encrypt src: " + src);
        byte[] src_bytes = aesEncrypt((Key).getBytes("ASCII"), src.getBytes("ASCII"));
        return bytesToHex(src_bytes);
    }

    private static String encryptDeviceCode(String userToken, String deviceCode) {
        String deviceCodeEnc = null;
        if (deviceCode != null && !deviceCode.isEmpty() && deviceCode.length() == 20) {

            // Each 10-character half plus a comma is 11 ASCII bytes. ISO10126 padding fills that
            // to one 16-byte block, so each encrypted segment becomes 32 hex characters.
            String src1 = deviceCode.substring(0, 10) + ",";
            String src2 = deviceCode.substring(10, 20) + ",";

            try {
                deviceCodeEnc = encryptSegment(src1, userToken) + "," + encryptSegment(src2, userToken);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return deviceCodeEnc;
    }

    public static String buildBindingCode(String userToken, String deviceCode, int counter) {
        String tag = logTag;
        // The counter gets the same trailing comma before encryption, so 3 becomes "3,".
        final String src2 = String.valueOf(counter) + ",";
        LogUtil.enableTag(tag);
        String code, deviceCodeSrc, deviceCodeEnc, bindingCode = null;

        deviceCodeSrc = decryptDeviceCode(userToken, deviceCode);
        LogUtil.logInfo(tag, "decrypt device code: " + deviceCodeSrc);
        deviceCodeEnc = encryptDeviceCode(userToken, deviceCodeSrc);
        LogUtil.logInfo(tag, "encrypt device code: " + deviceCodeEnc);
        code = deviceCodeEnc + ",";
        try {
            bindingCode = code + encryptSegment(src2, userToken);
            LogUtil.logInfo(tag, "encrypt binding code: " + bindingCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bindingCode;
    }

    /**
     * AES Decrypt byte content,Using ECB mode.
     * @param keyBytes the AES key
     * @param content the bytes to decrypt
     * @return the decrypted bytes
     */
    private static byte[] aesDecrypt(byte[] keyBytes, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decryptBytes = null;
        javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
        javax.crypto.Cipher cipher;
        // NoPadding leaves the sender's padding bytes in the output, which is why callers keep
        // only the leading characters. doFinal requires the input to be a whole number of 16-byte
        // blocks.
        cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
        decryptBytes = cipher.doFinal(content);
        return decryptBytes;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptBytes;
        javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
        javax.crypto.Cipher cipher;
        // ISO10126 padding fills with random bytes plus a final length byte. Encrypting the same
        // text twice therefore gives different hex.
        cipher = javax.crypto.Cipher.getInstance("AES/ECB/ISO10126Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        encryptBytes = cipher.doFinal(content);
        return encryptBytes;
    }

    private static byte[] hexToBytes(String hexStr) {
        byte[] buffer = null;
        // Two hex characters make one byte, and an odd final character is ignored. Integer.valueOf
        // with radix 16 reads "FF" as 255, which byteValue narrows to -1.
        final int byteLen = hexStr.length() / 2;
        buffer = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            final int index = i * 2;
            buffer[i] = Integer.valueOf(hexStr.substring(index, index + 2), 16).byteValue();
        }
        return buffer;
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        final StringBuffer sbf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sbf, bytes[i]);
        }
        return sbf.toString();
    }

}
