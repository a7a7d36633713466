package decode;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * Corrects the codewords read from a symbol and hands the corrected data to {@link DataParser}.
 */
public final class MatrixDecoder {

    private final ReedSolomonDecoder decoder;

    public MatrixDecoder() {
        this.decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    /**
     * <p>Checks Matrix data blocks for errors and corrects them in place.
     * It uses a Reed-Solomon algorithm.</p>
     * <p>Mode 0 corrects every byte of the range, mode 1 only the even-indexed bytes
     * and mode 2 only the odd-indexed bytes.</p>
     *
     * @param bytes   codeword buffer
     * @param offset  index within {@code bytes} to the first Reed-Solomon block
     * @param dataLen length of data portion of buffer
     * @param ecLen   length of ECC portion of buffer
     * @param mode    0,1 or 2.
     */
    private void correctErrors(byte[] bytes, int offset, int dataLen, int ecLen, int mode)
            throws ChecksumException {

        // Modes 1 and 2 each take every second byte, so the block is half the range: the data
        // segment of 84 + 40 bytes splits into two blocks of 62.
        int numRSBlocks = (dataLen + ecLen) / (mode == 0 ? 1 : 2);
        int[] blockBytes = new int[numRSBlocks];

        for (int i = 0; i < (dataLen + ecLen); i++) {

            // Mode 1 keeps even positions (i % 2 == 0) and mode 2 keeps odd ones, so the two calls
            // together cover each byte once.
            if (mode == 0 || ((i % 2) == (mode - 1))) {
                // Even numbers are first series of blocks, odd are the second
                // A series of blocks contains every second byte. We take only the bytes we need.
                int targetBlockIndex = i / (mode == 0 ? 1 : 2);
                blockBytes[targetBlockIndex] = bytes[i + offset] & 0xFF;
            }
        }

        try {
            // The ECC count is halved in the same way: 40 ECC bytes give 20 per interleaved block.
            decoder.decode(blockBytes, (ecLen / (mode == 0 ? 1 : 2)));
        } catch (ReedSolomonException e) {
            // Any decoder failure is reported as ChecksumException, so callers see one exception
            // type for an uncorrectable block.
            throw ChecksumException.getChecksumInstance();
        }

        // Only the data portion is written back; the ECC bytes in the buffer stay as read.
        for (int i = 0; i < dataLen; i++) {

            // Write back only the bytes that belong to this series
            if (mode == 0 || ((i % 2) == (mode - 1))) {
                bytes[i + offset] = (byte) blockBytes[i / (mode == 0 ? 1 : 2)];
            }
        }
    }

    /**
     * <p>Reads the codewords, corrects the errors in-place using Reed-Solomon error correction
     * and parses the corrected data.</p>
     *
     * @param bits     symbol to read the codewords from
     * @param hintsMap decode hints
     * @return decoded data
     */
    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hintsMap)
            throws ChecksumException, FormatException {

        int offset = 0;

        BitSourceBytes sourceBytes = new BitSourceBytes(bits);
        byte[] iMatrixData = sourceBytes.read();

        // Step 1: Correct header
        int headerLength = 10;
        // The header takes bytes 0..19 (10 data, 10 ECC), which is why the data segments below
        // start at offset 20.
        correctErrors(iMatrixData, offset, headerLength, headerLength, 0);

        // Must be read after the header is corrected; its low nibble selects the block layout.
        int iAdaptionCode = (iMatrixData[0] & 0x0F);

        int ecLength;
        int dataBytes;
        int correctedLength;

        switch (iAdaptionCode) {
            case 2:
            case 3:
            case 4:
                ecLength = 40;

                // 84 = Data length
                dataBytes = 84;
                // 10 header data bytes + 84 data bytes = 94.
                correctedLength = 94;

                // Correct data segments using header as offset
                correctErrors(iMatrixData, 20, dataBytes, ecLength, 1);
                correctErrors(iMatrixData, 20, dataBytes, ecLength, 2);
                break;
            case 5:
                ecLength = 56;

                // 68 = Data length
                dataBytes = 68;
                // 10 header data bytes + 68 data bytes = 78.
                correctedLength = 78;

                // Correct data segments using header as offset
                correctErrors(iMatrixData, 20, dataBytes, ecLength, 1);
                correctErrors(iMatrixData, 20, dataBytes, ecLength, 2);
                break;
            default:
                // Any other adaption code has no known layout.
                throw FormatException.getFormatInstance();
        }

        byte[] iCorrectedData = new byte[correctedLength];

        System.arraycopy(iMatrixData, 0, iCorrectedData, 0, headerLength);
        // Skips the 10 header ECC bytes: copying starts at source index 20 and lands right after
        // the 10 header bytes, e.g. 84 bytes for codes 2 to 4.
        System.arraycopy(
                iMatrixData,
                headerLength * 2,
                iCorrectedData,
                headerLength,
                iCorrectedData.length - headerLength);

        return DataParser.parse(iCorrectedData, iAdaptionCode);
    }
}
