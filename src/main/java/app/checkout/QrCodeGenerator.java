package app.checkout;

import android.graphics.Bitmap;

import ec.a_2;
import ec.g_2;
import ec.l_2;
import ec.v_2;
import mc.b_2;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {

	public Bitmap encode(String contentsToEncode, a_2 format, int imageWidth, int imageHeight) throws v_2 {
		if (contentsToEncode == null) {
			return null;
		}

		Map<g_2, Object> hints = null;
		hints = new EnumMap<g_2, Object>(g_2.class);
		hints.put(g_2.CHARACTER_SET, "UTF-8");
		//maintain a white margin around the QR Code
		hints.put(g_2.MARGIN, 1);

		l_2 writer = new l_2();
		b_2 result;

		try {
			result = writer.a(contentsToEncode, format, imageWidth, imageHeight, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}

		int height = result.h();
		int width = result.k();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int colorWhite = 0xFFFFFFFF;
				int colorBlack = 0xFF000000;
				bitmap.setPixel(x, y, result.e(x, y) ? colorBlack : colorWhite);
			}
		}

		return bitmap;
	}

}
