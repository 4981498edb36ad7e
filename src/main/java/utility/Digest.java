/*
 * Hashes text to a 32-character hex string.
 */
package utility;

import java.security.MessageDigest;

public class Digest {
	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// The mask gives 0–255, and %02x pads each byte to two digits, so 10 becomes 0a.
			for (byte b : hash)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception ex) {
			// Wraps the checked exceptions so callers need not declare them.
			throw new RuntimeException(ex);
		}
	}
}
