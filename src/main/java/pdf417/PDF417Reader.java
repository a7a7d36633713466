/*
 * Finds and decodes PDF417 symbols in a binary image with the ZXing detector and scanning decoder.
 * Both decode overloads go through decodeAll with multiple set to false, then return its first
 * result or throw NotFoundException. For each symbol found, decodeAll passes the decoder the
 * detector's bit matrix, points 4 to 7 and a codeword width range computed from all eight points.
 * It then wraps the text, raw bytes and points in a Result, adding the error correction level and
 * any extra PDF417 metadata. The class holds no state, so reset has nothing to do.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.DecoderResult;

import com.google.zxing.pdf417.PDF417ResultMetadata;

import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
@SuppressWarnings("squid:S4276")
public final class PDF417Reader implements Reader {

	/**
	 * Locates and decodes a PDF417 code in an image.
	 *
	 * @return the result decoded from the first PDF417 code found
	 * @throws NotFoundException if a PDF417 code cannot be found,
	 * @throws FormatException if a PDF417 cannot be decoded
	 */
	@Override
	public Result decode(final BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
		return decode(image, null);
	}

	@Override
	public Result decode(final BinaryBitmap image, final Map<DecodeHintType,?> hints)
		throws NotFoundException, FormatException, ChecksumException {

		Result[] result = decodeAll(image, hints, false);
		// An empty array, for example when no point sets were detected, also ends in
		// NotFoundException, just like a null first element.
		if (result != null && result.length != 0 && result[0] != null) {
			return result[0];
		}
		throw NotFoundException.getNotFoundInstance();
	}

	@Override
	public void reset() {
		// nothing needs to be reset
	}

	private static Result[] decodeAll(final BinaryBitmap image,
		final Map<DecodeHintType,?> hints, final boolean multiple)
		throws NotFoundException, FormatException, ChecksumException {

		List<Result> results = new ArrayList<>();
		PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
		// Each points array is read at indices 0 to 7: indices 4 to 7 go to the decoder, and all
		// eight feed the width estimates.
		for (ResultPoint[] points : detectorResult.getPoints()) {
			DecoderResult decoderResult =
				PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5],
					points[6], points[7], getMinWidth(points), getMaxWidth(points));
			Result result = new Result(
				decoderResult.getText(),
				decoderResult.getRawBytes(),
				points,
				BarcodeFormat.PDF_417);
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL,
				decoderResult.getECLevel());
			// getOther() holds the metadata of ZXing's decoder, which parsed the symbol, or null.
			PDF417ResultMetadata pdf417ResultMetadata =
				(PDF417ResultMetadata) decoderResult.getOther();
			if (pdf417ResultMetadata != null) {
				result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
			}
			results.add(result);
		}
		return results.toArray(new Result[results.size()]);
	}

	/**
	 * Takes the horizontal distance of four point pairs and returns the largest. The second and
	 * fourth distances are scaled by 17/18 with integer math, so a distance of 36 becomes 612/18 =
	 * 34. A pair with a null point counts as 0, so it cannot raise the maximum.
	 */
	private static int getMaxWidth(final ResultPoint[] p) {
		int mr = pairDistance(p[0], p[4]);
		int mc = pairDistance(p[6], p[2]);
		int mr1 = pairDistance(p[1], p[5]);
		int mc1 = pairDistance(p[7], p[3]);
		int maxWidth = Math.max(Math.max(mr, (mc * 17 / 18)), Math.max(mr1, (mc1 * 17 / 18)));
		return maxWidth;
	}

	private static int pairDistance(final ResultPoint a, final ResultPoint b) {
		// Only x coordinates are used, and the float difference is truncated, so x values 10.0 and
		// 43.7 give 33.
		return (a == null || b == null) ? 0 : (int) Math.abs(a.getX() - b.getX());
	}

	/**
	 * Uses the same pairs and scaling as getMaxWidth but returns the smallest. A pair with a null
	 * point counts as Integer.MAX_VALUE, so it does not pull the minimum down.
	 */
	private static int getMinWidth(final ResultPoint[] p) {
		int mr = pairDistanceOrMax(p[0], p[4]);
		int mc = pairDistanceOrMax(p[6], p[2]);
		int mr1 = pairDistanceOrMax(p[1], p[5]);
		int mc1 = pairDistanceOrMax(p[7], p[3]);
		int minWidth = Math.min(Math.min(mr, (mc * 17 / 18)), Math.min(mr1, (mc1 * 17 / 18)));
		return minWidth;
	}

	private static int pairDistanceOrMax(ResultPoint a, ResultPoint b) {
		return (a == null || b == null) ? Integer.MAX_VALUE : (int) Math.abs(a.getX() - b.getX());
	}

}
