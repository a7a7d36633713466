package reedsolomon;

import com.google.zxing.ChecksumException;

/**
 * <p>Implements Reed-Solomon decoding, as the name implies.</p>
 *
 * 实现Reed-Solomon解码
 */
public final class ReedSolomonDecoder {

  private final GaloisField galoisField;

  public ReedSolomonDecoder() {
    this.galoisField = GaloisField.DEFAULT_FIELD;
  }

  /**
   * <p>Decodes given set of received codewords, which include both data and error-correction
   * codewords. Really, this means it uses Reed-Solomon to detect and correct errors, in-place,
   * in the input.</p>
   *
   * @param received data and error-correction codewords
   * @param twoS number of error-correction codewords available
   * @param erasures location of erasures
   * @return number of corrected errors
   * @throws ChecksumException if decoding fails for any reason
   */
  public int decode(int[] received, int twoS, int[] erasures) throws ChecksumException {
    GaloisPolynomial poly = new GaloisPolynomial(galoisField, received);
    int[] S = new int[twoS];
    boolean error = false;
    // Syndromes are stored in reverse power order. With twoS = 4, i runs 4, 3, 2, 1, so S[0] is
    // the value at exp(4) and S[3] the value at exp(1).
    for (int i = twoS; i > 0; i--) {
      int eval = poly.evaluate(galoisField.exp(i));
      S[twoS - i] = eval;
      if (eval != 0) {
        error = true;
      }
    }
    // When all syndromes are zero, the input is a valid codeword. It is left unchanged and 0 is
    // returned.
    if (!error) {
      return 0;
    }
    GaloisPolynomial knownErrors = galoisField.one();
    if (erasures != null) {
      for (int erasure : erasures) {
        // Erasure indices count from the start of received, so index p maps to the power
        // length-1-p. With length 10, erasure 2 gives exp(7).
        int b = galoisField.exp(received.length - 1 - erasure);
        // Add (1 - bx) term:
        GaloisPolynomial term = new GaloisPolynomial(galoisField, new int[]{galoisField.add(0, b), 1});
        knownErrors = knownErrors.multiply(term);
      }
    }
    GaloisPolynomial syndrome = new GaloisPolynomial(galoisField, S);
    GaloisPolynomial[] sigmaOmega =
        runEuclid(galoisField.buildMonomial(twoS, 1), syndrome, twoS);
    GaloisPolynomial sigma = sigmaOmega[0];
    GaloisPolynomial omega = sigmaOmega[1];
    int[] errorLocations = findErrorLocations(sigma);
    int[] errorMagnitudes = computeErrorValues(omega, sigma, errorLocations);
    for (int i = 0; i < errorLocations.length; i++) {
      // This maps a locator back to an array index, the reverse of the erasure mapping. A log
      // above length-1 gives a negative position and decoding fails.
      int position = received.length - 1 - galoisField.log(errorLocations[i]);
      if (position < 0) {
        throw ChecksumException.getChecksumInstance();
      }
      // Field addition applies the correction in place in received.
      received[position] = galoisField.add(received[position], errorMagnitudes[i]);
    }
    return errorLocations.length;
  }

  private GaloisPolynomial[] runEuclid(GaloisPolynomial a, GaloisPolynomial b, int R) throws ChecksumException {
    // Assume a's degree is >= b's
    if (a.degree() < b.degree()) {
      GaloisPolynomial temp = a;
      a = b;
      b = temp;
    }

    GaloisPolynomial rLast = a;
    GaloisPolynomial r = b;
    GaloisPolynomial sLast = galoisField.zero();
    GaloisPolynomial s = galoisField.one();

    // Run Euclidean algorithm until r's degree is less than R/2
    while (r.degree() >= R / 2) {
      GaloisPolynomial rLastLast = rLast;
      GaloisPolynomial sLastLast = sLast;
      rLast = r;
      sLast = s;

      // Divide rLastLast by rLast, with quotient in q and remainder in r
      if (rLast.isZero()) {
        // Oops, Euclidean algorithm already terminated?
        throw ChecksumException.getChecksumInstance();
      }
      r = rLastLast;
      GaloisPolynomial q = galoisField.zero();
      int denominatorLeadingTerm = rLast.coefficient(rLast.degree());
      int dltInverse = galoisField.inverse(denominatorLeadingTerm);
      // Each pass cancels r's leading term with a shifted, scaled rLast, so r's degree strictly
      // falls until it is below rLast's degree.
      while (r.degree() >= rLast.degree() && !r.isZero()) {
        int degreeDiff = r.degree() - rLast.degree();
        int scale = galoisField.multiply(r.coefficient(r.degree()), dltInverse);
        q = q.add(galoisField.buildMonomial(degreeDiff, scale));
        r = r.subtract(rLast.multiplyByMonomial(degreeDiff, scale));
      }

      s = q.multiply(sLast).subtract(sLastLast).negate();
    }

    // A zero constant term cannot be normalised to 1, so decoding fails.
    int sigmaTildeAtZero = s.coefficient(0);
    if (sigmaTildeAtZero == 0) {
      throw ChecksumException.getChecksumInstance();
    }

    int inverse = galoisField.inverse(sigmaTildeAtZero);
    // Both results are scaled by the same inverse, which makes sigma(0) = 1 while keeping omega
    // consistent with sigma.
    GaloisPolynomial sigma = s.scale(inverse);
    GaloisPolynomial omega = r.scale(inverse);
    return new GaloisPolynomial[] {sigma, omega};
  }

  private int[] findErrorLocations(GaloisPolynomial errorLocator) throws ChecksumException {
    // This is a direct application of Chien's search
    int numErrors = errorLocator.degree();
    int[] result = new int[numErrors];
    int e = 0;
    // Every nonzero field element is tried, and a root i gives the location inverse(i). The search
    // stops early once degree-many roots are found.
    for (int i = 1; i < galoisField.getSize() && e < numErrors; i++) {
      if (errorLocator.evaluate(i) == 0) {
        result[e] = galoisField.inverse(i);
        e++;
      }
    }
    // Finding fewer roots than the locator's degree means the errors cannot all be located.
    if (e != numErrors) {
      throw ChecksumException.getChecksumInstance();
    }
    return result;
  }

  private int[] computeErrorValues(GaloisPolynomial errorEvaluator, GaloisPolynomial errorLocator, int[] errorLocations) {
    // This is directly applying Forney's Formula
    int s = errorLocations.length;
    int[] result = new int[s];
    // The array is filled highest degree first: the term i*c_i for x^(i-1) lands at index
    // degree-i. With degree 3, the x^2 term goes to index 0.
    int[] errorLocatorDerivPoly = new int[errorLocator.degree()];
    for (int i = 1; i <= errorLocator.degree(); i++) {
      errorLocatorDerivPoly[errorLocator.degree() - i] = galoisField.multiply(i, errorLocator.coefficient(i));
    }
    GaloisPolynomial derivative = new GaloisPolynomial(galoisField, errorLocatorDerivPoly);

    for (int i = 0; i < s; i++) {
      int xiInverse = galoisField.inverse(errorLocations[i]);
      // Forney: the error value is omega(Xi^-1) times the inverse of sigma'(Xi^-1).
      int numerator = galoisField.add(0, errorEvaluator.evaluate(xiInverse));
      int denominator = galoisField.inverse(derivative.evaluate(xiInverse));
      result[i] = galoisField.multiply(numerator, denominator);
    }
    return result;
  }
}
