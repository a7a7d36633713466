package encoding;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.google.zxing.common.BitArray;

/**
 * Encodes a byte message into bits, picking the cheapest combination of mode latches, shifts and byte segments.
 */
public final class SegmentEncoder {

    /**
     * Indexed by mode number, so this order fixes the mode ids 0 to 4 that every table below uses;
     * only toString reads the names.
     */
    static final String[] modeNames = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    /**
     * The code for latching from one mode to another.
     * <p>
     * The upper 16 bits are the number of bits of the code, and the lower 16 bits are the value of the code.
     * <p>
     * Zero means staying in the same mode.
     */
    static final int[][] transitionCosts = {
            { 0, 5 << 16 | 28, 5 << 16 | 30, 5 << 16 | 29, 10 << 16 | 29 << 5 | 30 }, // UPPER
            { 9 << 16 | 15 << 5 | 14, 0, 5 << 16 | 30, 5 << 16 | 29, 10 << 16 | 29 << 5 | 30 }, // LOWER
            { 4 << 16 | 14, 9 << 16 | 14 << 5 | 28, 0, 9 << 16 | 14 << 5 | 29, 14 << 16 | 14 << 10 | 29 << 5 | 30 }, // DIGIT
            { 5 << 16 | 29, 5 << 16 | 28, 10 << 16 | 29 << 5 | 30, 0, 5 << 16 | 30 }, // MIXED
            { 5 << 16 | 31, 10 << 16 | 31 << 5 | 28, 10 << 16 | 31 << 5 | 30, 10 << 16 | 31 << 5 | 29, 0 }, // PUNCT
    };
    /**
     * The code of each character in each mode.
     * <p>
     * Zero means the character can't be encoded in that mode.
     */
    private static final int[][] charCodes = new int[5][256];

    static {
        // Upper
        charCodes[0][' '] = 1;
        // Codes start at 2 because code 1 is the space in the first three modes; 'A' is 2 and 'Z'
        // is 27.
        for (int i = 'A'; i <= 'Z'; i++)
            charCodes[0][i] = 2 + i - 'A';
        // Lower
        charCodes[1][' '] = 1;
        for (int i = 'a'; i <= 'z'; i++)
            charCodes[1][i] = 2 + i - 'a';
        // Digits
        charCodes[2][' '] = 1;
        // In DIGIT mode '0' is 2 and '9' is 11, then ',' is 12 and '.' is 13; addPunctEdges relies
        // on 12 and 13.
        for (int i = '0'; i <= '9'; i++)
            charCodes[2][i] = 2 + i - '0';
        charCodes[2][','] = 12;
        charCodes[2]['.'] = 13;
        // Mixed
        final int[] mixeds = { 0, ' ', 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 27, 28, 29, 30, 31, '@', '\\', '^',
                '_', '`', '|', '~', 127 };
        // The position in the list is the code, so entry 0 maps byte 0 to code 0, which reads as
        // not encodable.
        for (int i = 0; i < mixeds.length; ++i)
            charCodes[3][mixeds[i]] = i;
        // Punct
        final int[] punct = { 0, '\r', 0, 0, 0, 0, '!', '\'', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-',
                '.', '/', ':', ';', '<', '=', '>', '?', '[', ']', '{', '}' };
        // Zero slots are skipped and leave no entry; a byte listed twice keeps its last position.
        for (int i = 0; i < punct.length; ++i)
            if (punct[i] > 0)
                charCodes[4][punct[i]] = i;
    }

    /**
     * The code for shifting from one mode to another for a single code, or -1 where no shift exists.
     */
    static final int[][] latchCodes;
    static {
        // Only rows and columns 0 to 4 are read. Since 0 is a real shift code here, -1 marks that
        // no shift exists.
        latchCodes = new int[6][6];
        for (final int[] row : latchCodes)
            Arrays.fill(row, -1);
        // UPPER, LOWER, MIXED and DIGIT can shift to PUNCT with code 0; LOWER and DIGIT can also
        // shift to UPPER.
        latchCodes[0][4] = 0;
        latchCodes[1][4] = 0;
        latchCodes[1][0] = 28;
        latchCodes[3][4] = 0;
        latchCodes[2][4] = 0;
        latchCodes[2][0] = 15;
    }

    private final byte[] input;

    public SegmentEncoder(byte[] input) {
        // The array is kept, not copied, so changing it before encode changes the output.
        this.input = input;
    }

    /**
     * Removes dominated states from the given collection.
     */
    private static Collection<EncodeState> pruneDominated(final Iterable<EncodeState> states) {
        // Each candidate is checked against the survivors so far; the cost grows with the square
        // of the number of states.
        final List<EncodeState> results = new LinkedList<>();
        for (final EncodeState state : states) {
            boolean isNovel = true;
            for (final Iterator<EncodeState> it = results.iterator(); it.hasNext();) {
                final EncodeState existing = it.next();
                // This test runs before the reverse test, so of two equal states the earlier one
                // is kept.
                if (existing.dominates(state)) {
                    isNovel = false;
                    break;
                } else if (state.dominates(existing)) {
                    it.remove();
                }
            }
            if (isNovel) {
                results.add(state);
            }
        }
        return results;
    }

    /**
     * Computes the next states based on encoding the given character.
     */
    private void addCharEdges(final EncodeState startState, final int offset, final Collection<EncodeState> result) {
        // Masking maps the signed byte to 0..255 so it can index the 256-wide code tables.
        final char one = (char) (input[offset] & 0xff);
        EncodeState resultState = null;

        final int currentEncoding = charCodes[startState.getMode()][one];

        final boolean hasCurrent = (currentEncoding > 0);

        // Add a new segment for each mode that can represent the
        // current character.

        for (int i = 0; i <= 4; i++) {
            final int c = charCodes[i][one];
            if (c > 0) {
                // Any open byte segment is closed once, and every value and shift edge for this
                // character builds on that one state.
                if (resultState == null) {
                    // Avoid creating multiple copies of the same state
                    // depending on how we process results.
                    resultState = startState.flushSegment(offset);
                }
                // While the current mode can encode the character, only staying in it or going to
                // DIGIT is offered; latching to other modes is tried only when it can't.
                if (!hasCurrent || i == startState.getMode() || i == 2) // Digit can
                                                                        // always be
                                                                        // added
                    result.add(resultState.appendValue(i, c));
                // A one-code shift keeps the current mode and is tried only when the current mode
                // can't hold the character.
                if (!hasCurrent && latchCodes[startState.getMode()][i] >= 0) // Shift when a shift code
                                                                             // exists
                    result.add(resultState.appendShift(i, c));
            }
        }

        // This uses the unflushed state, so the byte extends the open segment instead of starting
        // a new one.
        if (startState.getCount() > 0 || charCodes[startState.getMode()][one] == 0) {
            // If a byte segment is open, or the current mode can't encode the
            // character, add the character to the byte segment.
            result.add(startState.advanceChar(offset));
        }

    }

    /**
     * Computes the next states based on encoding a two-byte punctuation pair as a single punct code.
     */
    private static void addPunctEdges(final EncodeState state, final int offset, final int punctId,
            final Collection<EncodeState> result) {

        // Any open segment is closed before the pair is emitted as one code.
        final EncodeState basicWithOne = state.flushSegment(offset);
        result.add(basicWithOne.appendValue(4, punctId));

        if (state.getMode() != 4) {
            result.add(basicWithOne.appendShift(4, punctId));
        }

        // punctId 3 gives 13 ('.') and 4 gives 12 (',') in DIGIT mode, and the following code 1 is
        // the space.
        final int pairCode = 16 - punctId;
        if (punctId == 3 || punctId == 4)
            result.add(basicWithOne.appendValue(2, pairCode).appendValue(2, 1));

        // Continuing an open segment consumes both bytes, offset and offset + 1.
        if (state.getCount() > 0) {
            // If we have a segment started, add a state by adding to the current
            // segment.
            result.add(state.advanceChar(offset).advanceChar(offset + 1));
        }
    }

    private Collection<EncodeState> stepChar(final Iterable<EncodeState> states, final int offset) {

        final List<EncodeState> results = new LinkedList<>();
        for (final EncodeState state : states) {
            addCharEdges(state, offset, results);
        }

        // Pruning after every step keeps only the states that no other state dominates.
        return pruneDominated(results);
    }

    /**
     * Steps this message forward as a punct code.
     */
    private static Collection<EncodeState> stepPunct(final Iterable<EncodeState> states, final int offset,
            final int punct) {

        final List<EncodeState> results = new LinkedList<>();
        for (final EncodeState state : states) {
            addPunctEdges(state, offset, punct, results);
        }

        return pruneDominated(results);
    }

    /**
     * Encodes the text-part of a message. This does not add a message header.
     */
    public BitArray encode() {
        // Keep every state that no other state dominates, advancing one
        // character or one punctuation pair at a time.
        final int length = input.length;

        // Empty input leaves only the initial state, which encodes to no bits.
        Collection<EncodeState> states = Collections.singletonList(EncodeState.INITIAL_STATE);
        for (long i = 0; i < length; ++i) {
            // Past the last byte the lookahead is 0, so a trailing '.', ',', ':' or '\r' is
            // stepped as a single character.
            final byte one = (i + 1 < length) ? input[(int) i + 1] : 0;
            int punctCode = 0;
            if (input[(int) i] == '.' && one == ' ')
                punctCode = 3;
            else if (input[(int) i] == ',' && one == ' ')
                punctCode = 4;
            else if (input[(int) i] == ':' && one == ' ')
                punctCode = 5;
            else if (input[(int) i] == '\r' && one == '\n')
                punctCode = 2;

            if (punctCode > 0) {
                states = stepPunct(states, (int) i, punctCode);
                // Skips the second byte of the pair, which stepPunct has already consumed.
                i++;
            } else {
                states = stepChar(states, (int) i);
            }
        }

        // On a tie the first minimum in the collection's order is chosen.
        final EncodeState final_state = Collections.min(states, new Comparator<EncodeState>() {
            @Override
            public int compare(final EncodeState lhs, final EncodeState rhs) {
                return lhs.getBitCost() - rhs.getBitCost();
            }
        });
        return final_state.toBits(input);
    }

}
