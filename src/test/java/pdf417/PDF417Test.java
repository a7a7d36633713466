/*
 * Encodes text with PDF417Writer, draws the matrix as black-and-white ARGB pixels and reads it
 * back through HybridBinarizer with PDF417Reader, expecting the same text. A second test checks
 * the writer throws IllegalArgumentException for a format other than PDF_417.
 */
package pdf417;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class PDF417Test {

  @Test
  public void writtenSymbolReadsBackAsTheSameText() throws Exception {
    String text = "Alley order 20261216-0042 NT$350";
    BitMatrix matrix = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 120);

    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Set bits become opaque black and clear bits opaque white, so the binarizer sees full
        // contrast.
        pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

    assertEquals(text, new PDF417Reader().decode(image).getText());
  }

  @Test(expected = IllegalArgumentException.class)
  public void writerRefusesAnotherFormat() throws Exception {
    // Asking for QR_CODE from the PDF417 writer must throw IllegalArgumentException.
    new PDF417Writer().encode("text", BarcodeFormat.QR_CODE, 100, 100);
  }
}
