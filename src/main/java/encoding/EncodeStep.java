package encoding;

import com.google.zxing.common.BitArray;

/**
 * A single encoding step. Steps are linked together to enable using different paths, though the final solution
 * will have a single sequence.
 * <p>
 * Subclasses write out their entire encoding into the given {@link BitArray}.
 *
 */
abstract class EncodeStep {
    /** The empty step every path starts from */
    static final EncodeStep ROOT = new ShiftStep(null, 0, 0);

    /**
     * Steps are immutable and link backwards, so states with a common prefix share its steps.
     */
    EncodeStep(final EncodeStep prev) {
        this.prev = prev;
    }

    /**
     * Each call builds a new step and leaves the receiver unchanged.
     */
    final EncodeStep shift(final int value, final int bits) {
        return new ShiftStep(this, value, bits);
    }

    final EncodeStep latch(final int startIndex, final int count) {
        return new LatchStep(this, startIndex, count);
    }

    abstract void write(BitArray w, byte[] input);

    final EncodeStep getPrev() {
        return prev;
    }

    /** The previous step, if any */
    private final EncodeStep prev;
}
