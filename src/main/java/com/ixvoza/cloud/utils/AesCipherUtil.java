/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing the ciphertext
 * around as lowercase hex. A static block builds a fixed 16-byte IV from the device identifier and
 * a 64-hex-digit key once, when the class loads. The public one-argument methods pass that key to
 * the protected two-argument ones. Any failure is logged and turned into a null result, and a null
 * input also gives null.
 */
package com.ixvoza.cloud.utils;

import com.device.DeviceIdentity;
import com.ixvoza.cloud.application.CloudApplication;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

	private static final byte[] IV = new byte[16];
	private static final String secretKey;
	static {
        // Takes the first 16 bytes of the identifier plus a 16-character suffix, so the IV always
        // has 16 bytes even when the identifier is shorter; the bytes come from the platform
        // default charset.
        System.arraycopy((DeviceIdentity.getIdentifier(CloudApplication.getInstance()) + "1234567890abcdef").getBytes(), 0, IV, 0, IV.length);
        StringBuilder builder = new StringBuilder(64);
        builder.append("0000000000000000");
        // Long.toHexString of a negative long always gives 16 digits, so the four parts make 64
        // hex digits, which hexToBytes turns into a 32-byte, 256-bit AES key.
        builder.append(Long.toHexString(-188753599310686093L));
        builder.append(Long.toHexString(-9070930401003452420L));
        builder.append("0000000000000000");
        secretKey = builder.toString();
    }

	public static String encrypt(String message) {
		return encrypt(message, secretKey);
	}

	public static String decrypt(String message) {
		return decrypt(message, secretKey);
	}

	protected static String encrypt(String message, String key) {
		String retVal = null;

		if (message != null) {
        	try {
                byte[] raw = hexToBytes(key);
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
                // getBytes here and new String in decrypt both use the platform default charset,
                // so text round-trips only when both sides share that charset.
                byte[] encrypted = cipher.doFinal(message.getBytes());

                retVal = bytesToHex(encrypted);
            } catch (Exception ex) {
                AppLogger.error(ex);
            }
        }

		return retVal;
	}

	protected static String decrypt(String message, String key) {
		String retVal = null;

		if (message != null) {
        	try {
                byte[] raw = hexToBytes(key);
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
                byte[] original = cipher.doFinal(hexToBytes(message));

                retVal = new String(original);
            } catch (Exception ex) {
                AppLogger.error(ex);
            }
        }

		return retVal;
	}
	/**
	 * Reads two hex digits per byte, so an odd trailing digit is ignored; a non-hex pair throws
	 * NumberFormatException, which both callers catch and log.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes positive, so each byte gives exactly two
			// digits; for example -1 becomes ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
