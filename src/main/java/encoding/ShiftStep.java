/*
 * Writes one fixed code of a set bit width into the output, as one link in the chain of encoding
 * steps. The value is kept as given and ignores the input bytes.
 */
package encoding;

import com.google.zxing.common.BitArray;

/**
 * A step that writes a fixed value with a given number of bits.
 */
final class ShiftStep extends EncodeStep {
    private final short value;
    private final short bits;

    ShiftStep(final EncodeStep prev, final int value, final int bits) {
        super(prev);
        // Both values are narrowed to short, so only their low 16 bits are kept.
        this.value = (short) value;
        this.bits = (short) bits;
    }

    @Override
    void write(final BitArray w, final byte[] input) {
        w.appendBits(value, bits);
    }

    @Override
    public String toString() {
        // Setting the bit just above the width and then dropping the first character pads to the
        // full width; for example, value 5 with 5 bits gives "00101".
        return "<"
                + Integer.toBinaryString(value & ((1 << bits) - 1) | (1 << bits) | (1 << bits)).substring(1).toString()
                + ">";
    }
}
