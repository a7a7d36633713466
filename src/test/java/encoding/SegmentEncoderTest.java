package encoding;

import static org.junit.Assert.assertEquals;

import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.BitArray;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentEncoderTest {

  private static String encode(String text) {
    BitArray bits = new SegmentEncoder(text.getBytes(StandardCharsets.ISO_8859_1)).encode();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < bits.getSize(); i++) {
      s.append(bits.get(i) ? '1' : '0');
    }
    return s.toString();
  }

  @Test
  public void mixedTextDecodesBackToItself() throws Exception {
    // Bytes no mode holds, in runs of up to 31, of 32 to 62 and of more: each binary shift header
    String text = "Order No. 42, paid: NT$350!\r\n" + "\u00e9".repeat(40) + "\r\nThanks @alley ~ caf\u00e9\r\n"
        + "\u00e9".repeat(70) + " Total: 3 items";
    String bits = encode(text);
    boolean[] array = new boolean[bits.length()];
    for (int i = 0; i < array.length; i++) {
      array[i] = bits.charAt(i) == '1';
    }
    assertEquals(text, Decoder.highLevelDecode(array));
  }

  @Test
  public void shortTextTakesTheCheapestLatches() {
    // H (UPPER 9), latch LOWER (28), i (10), latch DIGIT (30), space (1), 4 (6), 2 (4)
    assertEquals("01001" + "11100" + "01010" + "11110" + "0001" + "0110" + "0100", encode("Hi 42"));
  }
}
