/*
 * Builds, once per field, a table of the generator's powers and the matching log table, so
 * multiply, inverse, exp and log become lookups, while add works modulo the prime directly.
 * Polynomials get their shared zero and one from here.
 */
package reedsolomon;

/**
 * <p>The prime field of integers modulo 929, with 3 as its generator: the field of PDF417's
 * error-correction codewords, in which {@link ReedSolomonDecoder} works.</p>
 */
public final class GaloisField {

  public static final GaloisField DEFAULT_FIELD = new GaloisField(929, 3);

  private final int modulus;
  private final int[] expTable;
  private final int[] logTable;
  private final GaloisPolynomial zero;
  private final GaloisPolynomial one;

  private GaloisField(int modulus, int generator) {
    this.modulus = modulus;
    expTable = new int[modulus];
    logTable = new int[modulus];
    int x = 1;
    for (int i = 0; i < modulus; i++) {
      expTable[i] = x;
      // expTable[i] is 3^i mod 929, so entries 0 to 927 cover every nonzero value once and
      // expTable[928] wraps back to 1.
      x = (x * generator) % modulus;
    }
    // Stops before 928 so that the wrapped entry 1 keeps log 0.
    for (int i = 0; i < modulus - 1; i++) {
      logTable[expTable[i]] = i;
    }
    zero = new GaloisPolynomial(this, new int[] {0});
    one = new GaloisPolynomial(this, new int[] {1});
  }

  GaloisPolynomial zero() {
    return zero;
  }

  GaloisPolynomial one() {
    return one;
  }

  GaloisPolynomial buildMonomial(int degree, int coefficient) {
    if (coefficient == 0) {
      return zero;
    }
    // Gives the coefficient followed by degree zeros, so (2, 5) gives {5, 0, 0}, which is 5x².
    int[] coefficients = new int[degree + 1];
    coefficients[0] = coefficient;
    return new GaloisPolynomial(this, coefficients);
  }

  int add(int a, int b) {
    return (a + b) % modulus;
  }

  int multiply(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    // Adds logs modulo 928, so 3·9 = exp(1 + 2) = 27.
    return expTable[(logTable[a] + logTable[b]) % (modulus - 1)];
  }

  int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    // 3^(928 − log a) · 3^(log a) = 3^928 = 1. For a = 1, log 0 reads expTable[928], which is 1.
    return expTable[modulus - 1 - logTable[a]];
  }

  /** The generator raised to the power a. */
  int exp(int a) {
    return expTable[a];
  }

  int log(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    return logTable[a];
  }

  int getSize() {
    return modulus;
  }
}
