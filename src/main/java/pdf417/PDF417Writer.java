/*
 * Renders text as a PDF417 barcode BitMatrix with ZXing's PDF417 encoder. encode checks the format
 * and applies optional hints for compaction, dimensions, margin, error correction and character
 * set. encodeToMatrix then generates the symbol, orients and scales it to fit the requested size,
 * and buildMatrix copies it into a BitMatrix with a margin on every side. Without hints, the
 * margin is WHITE_SPACE and the error correction level is DEFAULT_ERROR_CORRECTION_LEVEL.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This object renders a PDF417 code as a BitMatrix.
 */
@SuppressWarnings("squid:S4276")
public final class PDF417Writer implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
	return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(final String contents, final BarcodeFormat format, final int width, final int height,
	  final Map<EncodeHintType,?> hints) throws WriterException {
	// Any other format is rejected before any encoding work is done.
	if (format != BarcodeFormat.PDF_417) {
	  throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
	}

	PDF417 encoder = new PDF417();
	int margin = WHITE_SPACE;
	int errorCorrectionLevel = DEFAULT_ERROR_CORRECTION_LEVEL;

	if (hints != null) {
	  if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
		// Hint values are read through toString, so Boolean.TRUE and the string "true" both work
		// here. The compaction name and the numeric hints are read the same way.
		encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
	  }
	  if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
		encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
	  }
	  if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
		// Unlike the other hints, this value must be a Dimensions object, or the cast throws
		// ClassCastException.
		Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
		encoder
			.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(),
				dimensions.getMinRows());
	  }
	  if (hints.containsKey(EncodeHintType.MARGIN)) {
		// A non-integer margin such as "1.5" throws NumberFormatException.
		margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
	  }
	  if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
		errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
	  }
	  if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
		// An unknown charset name makes Charset.forName throw.
		encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
	  }
	}

	return encodeToMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
  }

  // number of blank lines around code
  private static final int WHITE_SPACE = 30;
  // Represents a default error correction setting
  private static final int DEFAULT_ERROR_CORRECTION_LEVEL = 2;

  private static BitMatrix encodeToMatrix(final PDF417 encoder, final String contents,
	  final int errorCorrectionLevel, final int width, final int height, final int margin) throws WriterException {
	encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
	// Starts at one pixel per module horizontally and four pixels per row vertically, to learn the
	// symbol's shape.
	byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
	boolean rotated = false;
	// Rotates when the requested box and the symbol disagree on orientation. For example, a symbol
	// 200 wide and 60 tall that must fit a box 100 wide and 400 tall is turned to become 60 wide
	// and 200 tall.
	if (height > width != (scaledMatrix[0].length < scaledMatrix.length)) {
	  scaledMatrix = rotate90(scaledMatrix);
	  rotated = true;
	}

	int scaleX = width / scaledMatrix[0].length;
	int scaleY = height / scaledMatrix.length;
	// The smaller ratio keeps both sides inside the box. For example, a 200 by 60 symbol in a 500
	// by 300 box gives scaleX 2 and scaleY 5, so scale is 2.
	int scale = scaleX < scaleY ? scaleX : scaleY;

	// When scale is 0 or 1, the 1:4 matrix is kept, so the result can be larger than the requested
	// width and height.
	if (scale > 1) {
	  // The matrix is regenerated from the unrotated barcode, so it has to be rotated again to
	  // keep the orientation chosen above. Rows stay four times as tall as modules are wide, so
	  // scale 2 gives 2 by 8.
	  scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
	  if (rotated) {
		scaledMatrix = rotate90(scaledMatrix);
	  }
	}

	return buildMatrix(scaledMatrix, margin);
  }

  /**
   * Takes and rotates the it 90 degrees
   */
  private static byte[][] rotate90(final byte[][] oldMatrix) {
	// Rotates clockwise: old row i becomes new column rows-1-i, so [[a,b,c],[d,e,f]] becomes
	// [[d,a],[e,b],[f,c]].
	byte[][] newMatrix = new byte[oldMatrix[0].length][oldMatrix.length];
	for (int i = 0; i < oldMatrix.length; i++) {
	  int offset = oldMatrix.length - i - 1;
	  for (int j = 0; j < oldMatrix[0].length; j++) {
		newMatrix[j][offset] = oldMatrix[i][j];
	  }
	}
	return newMatrix;
  }

  /**
   * Takes an array holding the values of the PDF 417
   *
   * @param input a byte array of information with 1 as black and 0 as white
   * @param margin border around the barcode
   */
  private static BitMatrix buildMatrix(final byte[][] input, final int margin) {
	// BitMatrix takes width first, so the column count plus two margins comes before the row count
	// plus two margins.
	BitMatrix output = new BitMatrix((input[0].length + (margin << 1)), (input.length + (margin << 1)));
	output.clear();
	// Input rows are written bottom-up, so the image is flipped vertically. With margin 30 and 60
	// input rows, the output is 120 tall, input row 0 lands on y 89 and row 59 lands on y 30.
	for (int y = 0, yOutput = output.getHeight() - margin - 1; y < input.length; y++, yOutput--) {
	  byte[] inputY = input[y];
	  for (int x = 0; x < input[0].length; x++) {
		// Zero is white in the byte matrix
		if (inputY[x] == 1) {
		  output.set(x + margin, yOutput);
		}
	  }
	}
	return output;
  }

}
