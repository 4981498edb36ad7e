// Stand-in for the zbar barcode library's Java API (not served by any registry): the frame is handed
// to ZXing's readers, which find every barcode or QR code in it.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** zbar's scan density settings; ZXing looks at the whole frame. */
	public void setConfig(int symbology, int config, int value) {
	}

	public int scanImage(Image image) {
		results = new SymbolSet();
		if (image.data == null)
			return 0;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
				image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
		try {
			for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints))
				results.add(new Symbol(r.getText()));
		} catch (Exception notFound) {
			// no code in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
