package decode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.util.Arrays;

import org.junit.Test;

public class MatrixDecoderTest {

  /** A 24 x 36 symbol of 144 codewords: 94 data (mode, text, padding), each block with its checks. */
  private static BitMatrix symbol(int mode, int... text) {
    int[] data = new int[94];
    Arrays.fill(data, 33);
    data[0] = mode;
    System.arraycopy(text, 0, data, 1, text.length);
    ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
    int[] codewords = Arrays.copyOf(data, 144);
    int[] header = Arrays.copyOf(data, 20);
    rs.encode(header, 10);
    System.arraycopy(header, 10, codewords, 10, 10);
    for (int series = 0; series < 2; series++) {
      // Every second codeword of the 84 data and 40 checks after the header: 42 data, 20 checks
      int[] block = new int[62];
      for (int i = 0; i < 42; i++) {
        block[i] = data[10 + 2 * i + series];
      }
      rs.encode(block, 20);
      for (int i = 0; i < 62; i++) {
        codewords[20 + 2 * i + series] = block[i];
      }
    }
    BitMatrix matrix = new BitMatrix(24, 36);
    for (int i = 0; i < 144 * 6; i++) {
      if ((codewords[i / 6] & (1 << (5 - i % 6))) != 0) {
        matrix.set(i % 24, i / 24);
      }
    }
    return matrix;
  }

  @Test
  public void correctsAndReadsTheText() throws Exception {
    // H, shift B, i, space, 4, 2, space, latch B, o, k: the text runs on past the header
    BitMatrix matrix = symbol(4, 8, 59, 9, 32, 52, 50, 32, 63, 15, 11);
    // Errors in the mode codeword, in the text's last codeword and in the other data series
    matrix.flip(3, 0);
    matrix.flip(0, 5);
    matrix.flip(10, 20);
    assertEquals("Hi 42 ok", new MatrixDecoder().decode(matrix, null).getText());
  }

  @Test(expected = FormatException.class)
  public void refusesAnUnknownMode() throws Exception {
    new MatrixDecoder().decode(symbol(6, 8), null);
  }
}
