/*
 * Every operation builds its result in a fresh array and wraps it in a new polynomial, so leading
 * zeros are stripped each time and degree() stays exact. All coefficient arithmetic goes through
 * the field's add and multiply. subtract adds the negation, and scale multiplies by a degree-0
 * monomial.
 */
package reedsolomon;

import java.util.Arrays;

/**
 * <p>A polynomial over a {@link GaloisField}. Coefficients run from the highest degree to the
 * constant term; instances are immutable.</p>
 */
final class GaloisPolynomial {

  private final GaloisField field;
  private final int[] coefficients;

  GaloisPolynomial(GaloisField field, int[] coefficients) {
    this.field = field;
    // Leading zeros are dropped; no coefficients, or only zeros, give the zero polynomial.
    int first = 0;
    while (first < coefficients.length - 1 && coefficients[first] == 0) {
      first++;
    }
    this.coefficients = coefficients.length == 0
        ? new int[] {0} : Arrays.copyOfRange(coefficients, first, coefficients.length);
  }

  int degree() {
    return coefficients.length - 1;
  }

  /**
   * Relies on the stripping in the constructor: only the zero polynomial has 0 as its first
   * coefficient.
   */
  boolean isZero() {
    return coefficients[0] == 0;
  }

  /** The coefficient of x to the given degree. */
  int coefficient(int degree) {
    // The index counts from the end, so for {2, 0, 5}, which is 2x² + 5, degree 0 reads index 2
    // and gives 5. Degrees above degree() fall outside the array.
    return coefficients[coefficients.length - 1 - degree];
  }

  /** The value at a, by Horner's rule. */
  int evaluate(int a) {
    int result = 0;
    for (int c : coefficients) {
      // For {2, 0, 5} at 3, the result runs 0 → 2 → 6 → 23.
      result = field.add(field.multiply(a, result), c);
    }
    return result;
  }

  GaloisPolynomial add(GaloisPolynomial other) {
    int[] longer = coefficients.length >= other.coefficients.length ? coefficients : other.coefficients;
    int[] shorter = longer == coefficients ? other.coefficients : coefficients;
    int[] sum = longer.clone();
    // Lines up the constant terms by starting the shorter array offset places in, so {1, 2, 3} +
    // {4, 5} gives {1, 6, 8}.
    int offset = longer.length - shorter.length;
    for (int i = 0; i < shorter.length; i++) {
      sum[offset + i] = field.add(longer[offset + i], shorter[i]);
    }
    return new GaloisPolynomial(field, sum);
  }

  GaloisPolynomial subtract(GaloisPolynomial other) {
    return add(other.negate());
  }

  GaloisPolynomial multiply(GaloisPolynomial other) {
    int[] product = new int[coefficients.length + other.coefficients.length - 1];
    for (int i = 0; i < coefficients.length; i++) {
      for (int j = 0; j < other.coefficients.length; j++) {
        // Term i of this polynomial and term j of the other land at i + j because both arrays
        // count from the top; (x + 1)(x + 2) gives {1, 3, 2}.
        product[i + j] = field.add(product[i + j], field.multiply(coefficients[i], other.coefficients[j]));
      }
    }
    return new GaloisPolynomial(field, product);
  }

  /** This polynomial times coefficient * x^degree. */
  GaloisPolynomial multiplyByMonomial(int degree, int coefficient) {
    // The degree extra slots at the end stay 0, which shifts every term up by degree.
    int[] product = new int[coefficients.length + degree];
    for (int i = 0; i < coefficients.length; i++) {
      product[i] = field.multiply(coefficients[i], coefficient);
    }
    return new GaloisPolynomial(field, product);
  }

  GaloisPolynomial negate() {
    int[] negated = new int[coefficients.length];
    for (int i = 0; i < coefficients.length; i++) {
      // The mod maps 0 to 0 rather than 929; 5 becomes 924.
      negated[i] = (field.getSize() - coefficients[i]) % field.getSize();
    }
    return new GaloisPolynomial(field, negated);
  }

  GaloisPolynomial scale(int scalar) {
    return multiplyByMonomial(0, scalar);
  }
}
