package decode;

import com.google.zxing.common.BitMatrix;

/**
 * Reads a symbol's codewords: its modules row by row, left to right, six to a codeword (the
 * codewords of {@link MatrixDecoder}'s 64-element field), the first module the highest bit.
 */
final class BitSourceBytes {

    private final BitMatrix bits;

    BitSourceBytes(BitMatrix bits) {
        this.bits = bits;
    }

    byte[] read() {
        int width = bits.getWidth();
        byte[] codewords = new byte[width * bits.getHeight() / 6];
        for (int i = 0; i < codewords.length * 6; i++) {
            if (bits.get(i % width, i / width)) {
                codewords[i / 6] |= (byte) (1 << (5 - i % 6));
            }
        }
        return codewords;
    }
}
