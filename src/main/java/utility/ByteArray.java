/*
 * Decodes bytes as UTF-8 text, passing null through as null.
 */
package utility;

import java.nio.charset.Charset;

public class ByteArray {
	public static String byteArrayToString(byte[] data) {
		return data == null ? null : new String(data, Charset.forName("UTF-8"));
	}
}
