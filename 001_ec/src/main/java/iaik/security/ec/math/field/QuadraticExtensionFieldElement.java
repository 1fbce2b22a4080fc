package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A mutable element a + bi of GF(p^2) = GF(p)[i]/(i^2 + 1), for primes p = 3 mod 4.
 */
public final class QuadraticExtensionFieldElement extends ExtensionFieldElement {

  /** The characteristic. */
  final BigInteger p;

  /** The coefficients, in [0, p). */
  private BigInteger a, b;

  /** Creates the element a + bi of GF(p^2). */
  public QuadraticExtensionFieldElement(final BigInteger a, final BigInteger b, final BigInteger p) {
    this.p = p;
    set(a, b);
  }

  private QuadraticExtensionFieldElement set(final BigInteger a, final BigInteger b) {
    this.a = a.mod(p);
    this.b = b.mod(p);
    return this;
  }

  private static QuadraticExtensionFieldElement q(final GenericFieldElement e) {
    return (QuadraticExtensionFieldElement) e;
  }

  @Override
  public QuadraticExtensionFieldElement add(final GenericFieldElement e) {
    return set(a.add(q(e).a), b.add(q(e).b));
  }

  @Override
  public QuadraticExtensionFieldElement subtract(final GenericFieldElement e) {
    return set(a.subtract(q(e).a), b.subtract(q(e).b));
  }

  @Override
  public QuadraticExtensionFieldElement multiply(final GenericFieldElement e) {
    final BigInteger c = q(e).a, d = q(e).b;
    return set(a.multiply(c).subtract(b.multiply(d)), a.multiply(d).add(b.multiply(c)));
  }

  @Override
  public QuadraticExtensionFieldElement square() {
    return multiply(this);
  }

  @Override
  public QuadraticExtensionFieldElement invert() {
    final BigInteger n = a.multiply(a).add(b.multiply(b)).modInverse(p);
    return set(a.multiply(n), b.multiply(n).negate());
  }

  @Override
  public QuadraticExtensionFieldElement negate() {
    return set(a.negate(), b.negate());
  }

  /** Conjugates this element (a + bi becomes a - bi), which raises it to the power p. */
  public QuadraticExtensionFieldElement conjugate() {
    return set(a, b.negate());
  }

  /**
   * Replaces this element by a square root of it (Adj and Rodriguez-Henriquez, algorithm 9).
   *
   * @return {@code this}, or {@code null} if the element is not a square
   */
  public QuadraticExtensionFieldElement sqrt() {
    final QuadraticExtensionFieldElement a1 = clone(), minusOne = newElement(BigInteger.ONE).negate();
    a1.exponentiate(p.shiftRight(2));
    final QuadraticExtensionFieldElement alpha = a1.clone().square().multiply(this);
    if (alpha.clone().conjugate().multiply(alpha).equals(minusOne)) {
      return null;
    }
    a1.multiply(this);
    if (alpha.equals(minusOne)) {
      return set(a1.b.negate(), a1.a);
    }
    return set(a1.multiply(alpha.subtract(minusOne).exponentiate(p.shiftRight(1))));
  }

  @Override
  public boolean isZero() {
    return a.signum() == 0 && b.signum() == 0;
  }

  @Override
  public QuadraticExtensionFieldElement newElement(final BigInteger value) {
    return new QuadraticExtensionFieldElement(value, BigInteger.ZERO, p);
  }

  @Override
  QuadraticExtensionFieldElement set(final GenericFieldElement e) {
    return set(q(e).a, q(e).b);
  }

  @Override
  public QuadraticExtensionFieldElement clone() {
    return new QuadraticExtensionFieldElement(a, b, p);
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof QuadraticExtensionFieldElement) && q((GenericFieldElement) o).p.equals(p)
        && q((GenericFieldElement) o).a.equals(a) && q((GenericFieldElement) o).b.equals(b);
  }

  @Override
  public int hashCode() {
    return a.hashCode() * 31 + b.hashCode();
  }
}
