/*
 * Tests the Reed–Solomon decoder on a codeword built here: two corrupted symbols are repaired and
 * counted, and three make decode throw.
 */
package reedsolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.zxing.ChecksumException;

import org.junit.Test;

public class ReedSolomonDecoderTest {

  /** A message times (x - 3)(x - 9)(x - 27)(x - 81): a codeword with four check symbols. */
  private static int[] codeword() {
    GaloisField field = GaloisField.DEFAULT_FIELD;
    GaloisPolynomial c = new GaloisPolynomial(field, new int[] {5, 300, 7, 928});
    for (int i = 1; i <= 4; i++) {
      c = c.multiply(new GaloisPolynomial(field, new int[] {1, field.getSize() - field.exp(i)}));
    }
    // Coefficients go highest degree first, so word[0] holds the top coefficient.
    int[] word = new int[c.degree() + 1];
    for (int d = 0; d < word.length; d++) {
      word[word.length - 1 - d] = c.coefficient(d);
    }
    return word;
  }

  @Test(timeout = 10000)
  public void correctsTwoErrorsWithFourCheckSymbols() throws Exception {
    int[] sent = codeword();
    int[] received = sent.clone();
    received[1] = (received[1] + 100) % 929;
    received[6] = (received[6] + 500) % 929;

    // decode repairs received in place and returns how many symbols it changed.
    assertEquals(2, new ReedSolomonDecoder().decode(received, 4, null));
    assertArrayEquals(sent, received);
  }

  /**
   * Four check symbols correct at most two errors, so three must be refused.
   */
  @Test(expected = ChecksumException.class, timeout = 10000)
  public void refusesThreeErrors() throws Exception {
    int[] received = codeword();
    received[0] = (received[0] + 1) % 929;
    received[2] = (received[2] + 2) % 929;
    received[4] = (received[4] + 3) % 929;
    new ReedSolomonDecoder().decode(received, 4, null);
  }
}
