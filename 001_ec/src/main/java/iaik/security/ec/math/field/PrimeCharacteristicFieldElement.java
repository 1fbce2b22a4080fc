/*
 * Keeps an element of GF(p) as a BigInteger that every operation reduces back into [0, p),
 * changing it in place. Operands are read through v, which casts, so an argument of another
 * element class throws ClassCastException. sqrt runs Tonelli-Shanks after first rejecting
 * non-squares with Euler's criterion.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A mutable element of the prime field GF(p).
 */
public final class PrimeCharacteristicFieldElement extends GenericFieldElement {

  /** The characteristic. */
  private final BigInteger p;

  /** The value, in [0, p). */
  private BigInteger value;

  /**
   * Creates the element {@code value mod p}.
   *
   * @param value the value
   * @param p     the prime
   */
  public PrimeCharacteristicFieldElement(final BigInteger value, final BigInteger p) {
    this.p = p;
    // BigInteger.mod never returns a negative value, so for p = 7 an input of -1 is stored as 6.
    this.value = value.mod(p);
  }

  private static BigInteger v(final GenericFieldElement e) {
    return ((PrimeCharacteristicFieldElement) e).value;
  }

  @Override
  public PrimeCharacteristicFieldElement add(final GenericFieldElement e) {
    value = value.add(v(e)).mod(p);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement subtract(final GenericFieldElement e) {
    value = value.subtract(v(e)).mod(p);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement multiply(final GenericFieldElement e) {
    value = value.multiply(v(e)).mod(p);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement square() {
    value = value.multiply(value).mod(p);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement invert() {
    // modInverse throws ArithmeticException when the value is zero, since zero has no inverse mod
    // p.
    value = value.modInverse(p);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement negate() {
    value = value.negate().mod(p);
    return this;
  }

  @Override
  public boolean isZero() {
    return value.signum() == 0;
  }

  @Override
  public PrimeCharacteristicFieldElement newElement(final BigInteger value) {
    return new PrimeCharacteristicFieldElement(value, p);
  }

  @Override
  public BigInteger toBigInteger() {
    return value;
  }

  /** @return the characteristic p */
  public BigInteger getP() {
    return p;
  }

  /**
   * Replaces this element by a square root of it (Tonelli-Shanks).
   *
   * @return {@code this}, or {@code null} if the element is not a square
   */
  public PrimeCharacteristicFieldElement sqrt() {
    final BigInteger pm1 = p.subtract(BigInteger.ONE);
    // Zero is its own root and would fail Euler's criterion below, because 0 to any positive power
    // is 0.
    if (value.signum() == 0) {
      return this;
    }
    if (!value.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
      return null;
    }
    // Writes p - 1 = 2^s q with q odd; p = 13 gives s = 2 and q = 3.
    final int s = pm1.getLowestSetBit();
    final BigInteger q = pm1.shiftRight(s);
    BigInteger z = BigInteger.TWO;
    // Stops at the first non-residue z; for p = 13 that is 2, since 2^6 = 12 mod 13.
    while (z.modPow(pm1.shiftRight(1), p).equals(BigInteger.ONE)) {
      z = z.add(BigInteger.ONE);
    }
    BigInteger c = z.modPow(q, p);
    BigInteger t = value.modPow(q, p);
    // The loop keeps r^2 = value * t and lowers the order of t until t = 1, which leaves r^2 =
    // value.
    BigInteger r = value.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
    int m = s;
    while (!t.equals(BigInteger.ONE)) {
      int i = 0;
      // i is the smallest count with t^(2^i) = 1, so 0 < i < m.
      for (BigInteger t2 = t; !t2.equals(BigInteger.ONE); t2 = t2.multiply(t2).mod(p)) {
        i++;
      }
      // For p = 13 and value 10: c = 8, t = 12, r = 9, then i = 1 gives b = 8, r = 7 and t = 1,
      // and 7^2 = 49 = 10 mod 13.
      final BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
      r = r.multiply(b).mod(p);
      c = b.multiply(b).mod(p);
      t = t.multiply(c).mod(p);
      m = i;
    }
    value = r;
    return this;
  }

  @Override
  GenericFieldElement set(final GenericFieldElement e) {
    value = v(e);
    return this;
  }

  @Override
  public PrimeCharacteristicFieldElement clone() {
    return new PrimeCharacteristicFieldElement(value, p);
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof PrimeCharacteristicFieldElement)
        && ((PrimeCharacteristicFieldElement) o).p.equals(p) && v((GenericFieldElement) o).equals(value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
