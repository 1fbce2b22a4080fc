package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A mutable element of the binary field GF(2^m) in polynomial basis: bit i of the value is the
 * coefficient of x^i.
 */
public final class BinaryFieldElement extends GenericFieldElement {

  /** The reduction polynomial, with bits m and 0 set. */
  private final BigInteger f;

  /** The degree m of the field. */
  private final int m;

  /** The value, of degree below m. */
  private BigInteger value;

  /**
   * Creates the element {@code value mod f}.
   *
   * @param value the bit polynomial
   * @param f     the reduction polynomial of degree m
   */
  public BinaryFieldElement(final BigInteger value, final BigInteger f) {
    this.f = f;
    m = f.bitLength() - 1;
    BigInteger v = value;
    for (int i = v.bitLength() - 1; i >= m; i--) {
      if (v.testBit(i)) {
        v = v.xor(f.shiftLeft(i - m));
      }
    }
    this.value = v;
  }

  private static BigInteger v(final GenericFieldElement e) {
    return ((BinaryFieldElement) e).value;
  }

  @Override
  public BinaryFieldElement add(final GenericFieldElement e) {
    value = value.xor(v(e));
    return this;
  }

  @Override
  public BinaryFieldElement subtract(final GenericFieldElement e) {
    return add(e);
  }

  @Override
  public BinaryFieldElement multiply(final GenericFieldElement e) {
    final BigInteger b = v(e);
    BigInteger r = BigInteger.ZERO;
    for (int i = b.bitLength() - 1; i >= 0; i--) {
      r = r.shiftLeft(1);
      if (r.testBit(m)) {
        r = r.xor(f);
      }
      if (b.testBit(i)) {
        r = r.xor(value);
      }
    }
    value = r;
    return this;
  }

  @Override
  public BinaryFieldElement square() {
    return multiply(this);
  }

  /** Inverts this element by the extended Euclidean algorithm over GF(2)[x]. */
  @Override
  public BinaryFieldElement invert() {
    if (value.signum() == 0) {
      throw new ArithmeticException("Zero has no inverse");
    }
    BigInteger u = value, w = f, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
    while (!u.equals(BigInteger.ONE)) {
      int j = u.bitLength() - w.bitLength();
      if (j < 0) {
        final BigInteger t = u, tg = g1;
        u = w;
        w = t;
        g1 = g2;
        g2 = tg;
        j = -j;
      }
      u = u.xor(w.shiftLeft(j));
      g1 = g1.xor(g2.shiftLeft(j));
    }
    value = g1;
    return this;
  }

  @Override
  public BinaryFieldElement negate() {
    return this;
  }

  /**
   * Replaces this element c by a z with z^2 + z = c, the half-trace of c (m odd only).
   *
   * @return {@code this}, or {@code null} if m is even or there is no such z
   */
  public BinaryFieldElement solveQuadratic() {
    if ((m & 1) == 0) {
      return null;
    }
    final BinaryFieldElement z = clone();
    for (int i = 0; i < (m - 1) / 2; i++) {
      z.square().square().add(this);
    }
    if (!z.clone().square().add(z).equals(this)) {
      return null;
    }
    value = z.value;
    return this;
  }

  @Override
  public boolean isZero() {
    return value.signum() == 0;
  }

  @Override
  public BinaryFieldElement newElement(final BigInteger value) {
    return new BinaryFieldElement(value, f);
  }

  @Override
  public BigInteger toBigInteger() {
    return value;
  }

  @Override
  GenericFieldElement set(final GenericFieldElement e) {
    value = v(e);
    return this;
  }

  @Override
  public BinaryFieldElement clone() {
    return new BinaryFieldElement(value, f);
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof BinaryFieldElement) && ((BinaryFieldElement) o).f.equals(f)
        && ((BinaryFieldElement) o).value.equals(value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
