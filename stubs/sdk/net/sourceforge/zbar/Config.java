// Stand-in for the zbar barcode library's Java API (not served by any registry); decoding is done by
// ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
