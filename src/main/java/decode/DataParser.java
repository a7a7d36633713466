package decode;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

/**
 * Reads the text of a corrected symbol. The first codeword holds the mode; the text follows in
 * code sets A and B (six bits a character), starting in set A. ECI, numeric shift and code sets
 * C to E are not read.
 */
final class DataParser {

    private static final int PAD = 33;
    private static final int SHIFT = 59;
    private static final int LATCH = 63;

    // Set A: CR, A-Z, (ECI) FS GS RS (NS), space, (pad), "#$%&'()*+,-./, 0-9, ':'.
    private static final String SET_A = "\rABCDEFGHIJKLMNOPQRSTUVWXYZ\0\u001c\u001d\u001e\0 \0\"#$%&'()*+,-./0123456789:";
    // Set B: `, a-z, (ECI) FS GS RS (NS), {, (pad), }~ DEL ;<=>?[\]^_ space ,./:@!|
    private static final String SET_B = "`abcdefghijklmnopqrstuvwxyz\0\u001c\u001d\u001e\0{\0}~\u007f;<=>?[\\]^_ ,./:@!|";

    private DataParser() {
    }

    static DecoderResult parse(byte[] bytes, int mode) throws FormatException {
        StringBuilder text = new StringBuilder();
        boolean latchedA = true;
        // Codewords still to read in the set a shift went to
        int shifted = 0;
        for (int i = 1; i < bytes.length; i++) {
            int code = bytes[i] & 0x3F;
            boolean inA = latchedA != (shifted > 0);
            if (shifted > 0) {
                shifted--;
            }
            String set = inA ? SET_A : SET_B;
            if (code < set.length() && set.charAt(code) != 0) {
                text.append(set.charAt(code));
            } else if (code == PAD || (!inA && (code == 55 || code == 58))) {
                // Padding: no text
            } else if (code == LATCH) {
                latchedA = !inA;
            } else if (code == SHIFT) {
                shifted = 1;
            } else if (!inA && (code == 56 || code == 57)) {
                // Two or three codewords in set A
                shifted = code - 54;
            } else {
                throw FormatException.getFormatInstance();
            }
        }
        return new DecoderResult(bytes, text.toString(), null, String.valueOf(mode));
    }
}
