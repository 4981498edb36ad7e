// Stand-in for the zbar barcode library's Java API (not served by any registry): a grey frame, one
// byte a pixel ("Y800").
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
