/*
 * Encrypts and decrypts strings with a password, and both use cipher(), so a text decrypts only
 * with the same key string.
 */
package utility;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key of any length (its SHA-256 makes the AES key) and a random IV stored before the
 * cipher text; the result is Base64 text.
 */
public class Crypto {
	public static String encrypt(String key, String plain) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV for each call makes equal plain texts encrypt differently.
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
		// The layout is 16 IV bytes, then the cipher text: 5 bytes of UTF-8 pad to 16, giving 32
		// bytes, or 44 Base64 characters.
		byte[] out = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(data, 0, out, iv.length, data.length);
		return Base64.encodeToString(out, android.util.Base64.NO_WRAP);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, android.util.Base64.NO_WRAP);
		byte[] iv = new byte[16];
		// Input shorter than 16 bytes throws here.
		System.arraycopy(in, 0, iv, 0, iv.length);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length);
		return new String(plain, "UTF-8");
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 digest bytes are used, which gives an AES-128 key.
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
