package encoding;

import com.google.zxing.common.BitArray;

/**
 * A step that writes a run of input bytes as they are, behind binary shift headers (code 31 and
 * the run's length), at the costs {@link EncodeState#advanceChar} counts.
 */
final class LatchStep extends EncodeStep {
    private final int start;
    private final int count;

    LatchStep(final EncodeStep prev, final int start, final int count) {
        super(prev);
        this.start = start;
        this.count = count;
    }

    @Override
    void write(final BitArray w, final byte[] input) {
        for (int i = 0; i < count; i++) {
            if (i == 0 && count > 62) {
                // One long header: code 31, then count - 31 in 16 bits (5 zero bits and 11).
                w.appendBits(31, 5);
                w.appendBits(count - 31, 16);
            } else if (count <= 62 && (i == 0 || i == 31)) {
                // Short headers each cover up to 31 bytes: code 31, then their number in 5 bits.
                w.appendBits(31, 5);
                w.appendBits(Math.min(count - i, 31), 5);
            }
            w.appendBits(input[start + i] & 0xff, 8);
        }
    }
}
