/*
 * Renders text as a black-on-white ARGB bitmap using ZXing's MultiFormatWriter, for whichever
 * barcode format is passed in. Content is encoded as UTF-8 with a one-module margin.
 */
package app.checkout;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {

	/**
	 * Returns null for null content, or when ZXing rejects the arguments with
	 * IllegalArgumentException; a WriterException still propagates to the caller.
	 */
	public Bitmap encode(String contentsToEncode, BarcodeFormat format, int imageWidth, int imageHeight) throws WriterException {
		if (contentsToEncode == null) {
			return null;
		}

		Map<EncodeHintType, Object> hints = null;
		hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		//maintain a white margin around the QR Code
		hints.put(EncodeHintType.MARGIN, 1);

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;

		try {
			result = writer.encode(contentsToEncode, format, imageWidth, imageHeight, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}

		// Uses the matrix's own size, which can differ from the requested width and height.
		int height = result.getHeight();
		int width = result.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int colorWhite = 0xFFFFFFFF;
				int colorBlack = 0xFF000000;
				// Each set module becomes an opaque black pixel, and every other module becomes
				// opaque white.
				bitmap.setPixel(x, y, result.get(x, y) ? colorBlack : colorWhite);
			}
		}

		return bitmap;
	}

}
