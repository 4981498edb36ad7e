package utility;

/** The flags are those of android.util.Base64 (0 = DEFAULT). */
public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
