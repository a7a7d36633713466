package encoding;

import java.util.Deque;
import java.util.LinkedList;

import com.google.zxing.common.BitArray;

/**
 * A state of the encoder: the current mode, the length of the open byte segment, the bits spent so far and the steps
 * written.
 */
final class EncodeState {

    /** Singleton start state */
    static final EncodeState INITIAL_STATE = new EncodeState(EncodeStep.ROOT, 0, 0, 0);

    /**
     * Creates a new instance with the given properties.
     */
    private EncodeState(EncodeStep node, int mode, int count, int bitCost) {
        this.node = node;
        this.mode = mode;
        this.count = count;
        this.bitCost = bitCost;
    }

    /**
     * Adds the character at the given index to the current byte segment.
     */
    EncodeState advanceChar(int current_char) {

        EncodeStep n = node;
        int mode = this.mode;
        int bitCost = this.bitCost;

        // Shift to base mode
        if (mode == 4 || mode == 2) {
            // PUNCT and DIGIT latch to UPPER before raw bytes: 5 bits from PUNCT, 4 from DIGIT.
            final int shiftCost = SegmentEncoder.transitionCosts[mode][0];
            n = n.shift(shiftCost & 0xffff, shiftCost >> 16);
            bitCost += (shiftCost >> 16);
            mode = 0;
        }

        int newCount = count;
        // The 1st and 32nd bytes cost 18 bits, the 63rd costs 9 and all others 8; three bytes cost
        // 18 + 8 + 8 = 34.
        bitCost += ((newCount == 0 || newCount == 31) ? 18
                : (newCount == 62) ? 9
                        : 8);

        newCount++;

        final EncodeState newState = new EncodeState(n, mode, newCount, bitCost);

        // A segment is capped at 2078 bytes. It is closed at current_char + 1 because this byte is
        // already in it.
        if (newState.count == 2047 + 31) {
            // Close the byte segment once it reaches its maximum length
            return newState.flushSegment(current_char + 1);
        } else {
            return newState;
        }
    }

    /**
     * Assume the current count has been flushed.
     */
    EncodeState flushSegment(int current_char) {

        // Returns the same instance, so the caller may share it between edges.
        if (count == 0)
            return this;

        // The segment covers the count bytes that end just before current_char; count 3 at index
        // 10 covers bytes 7 to 9.
        final EncodeStep n = node.latch(current_char - count, count);
        return new EncodeState(n, mode, 0, bitCost);
    }

    int getCount() {
        return count;
    }

    int getBitCost() {
        return bitCost;
    }

    int getMode() {
        return mode;
    }

    /**
     * Returns true if any path using this state will have equal or lower cost than the other state.
     */
    boolean dominates(EncodeState other) {

        // This state's cost plus the bits needed to latch into the other state's mode.
        final int c = this.bitCost + (SegmentEncoder.transitionCosts[mode][other.mode] >> 16);

        final boolean adjustedCountSmaller = (other.count > 0) && (this.count == 0 || this.count > other.count);
        // Adds a 10-bit allowance when the other state has an open segment and this one has none
        // or a longer one.
        final int adjustedCost = c + (adjustedCountSmaller ? 10 : 0);
        return adjustedCost <= other.bitCost;
    }

    /**
     * Creates a new state by latching to the given mode if needed and appending a code in it.
     */
    EncodeState appendValue(int newMode, int val) {

        int cost = bitCost;

        EncodeStep newN = node;

        if (newMode != mode) {
            // The high 16 bits are the code length and the low bits the code; UPPER to PUNCT is 10
            // bits holding 29 and then 30.
            final int shiftCost = SegmentEncoder.transitionCosts[mode][newMode];
            newN = newN.shift(shiftCost & 0xffff, shiftCost >> 16);
            cost += shiftCost >> 16;
        }

        // Store the nibble value
        final int nibbleCount = (newMode == 2) ? 4 : 5;
        // DIGIT codes are 4 bits wide, codes in other modes 5.
        newN = newN.shift(val, nibbleCount);
        final int adjustingCost = cost + nibbleCount;

        // Appending a value always closes the byte segment, so count is 0.
        return new EncodeState(newN, newMode, 0, adjustingCost);
    }

    /**
     * Creates a new state by shifting to the given mode for a single code. The state stays in its current mode.
     */
    EncodeState appendShift(int newMode, int shiftValue) {
        // The shift code's width depends on the current mode; the shifted value is always 5 bits.
        int shiftBits = (mode == 2) ? 4 : 5;

        // Callers pass only mode pairs whose latchCodes entry is not -1.
        EncodeStep newNode = node.shift(SegmentEncoder.latchCodes[mode][newMode], shiftBits);
        newNode = newNode.shift(shiftValue, 5);
        return new EncodeState(newNode, mode, 0, bitCost + shiftBits + 5);
    }

    /**
     * Converts the state to a complete BitArray.
     */
    BitArray toBits(byte[] output) {

        // Closes any segment still open at the end of the input first.
        EncodeStep steps = flushSegment(output.length).node;

        Deque<EncodeStep> allSteps = new LinkedList<>();
        // ROOT has no previous step, which ends the walk; addFirst puts the chain back in input
        // order.
        while (steps != null) {
            allSteps.addFirst(steps);
            steps = steps.getPrev();
        }

        BitArray result = new BitArray();
        for (final EncodeStep step : allSteps) {
            step.write(result, output);

        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d", SegmentEncoder.modeNames[mode], bitCost, count);
    }

    private final EncodeStep node;
    private final int mode;
    private final int count;
    private final int bitCost;
}
