package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mutable element c0 + c1 w + ... + c5 w^5 of GF(p^12) = GF(p^2)[w]/(w^6 - xi).
 */
public final class SexticExtensionFieldElement extends ExtensionFieldElement {

  /** Per xi: row k holds xi^(i (p^k - 1) / 6) for i = 0..5, the Frobenius factors. */
  private static final Map<QuadraticExtensionFieldElement, QuadraticExtensionFieldElement[][]>
      FROBENIUS = new ConcurrentHashMap<>();

  /** The non-residue xi = w^6. */
  private final QuadraticExtensionFieldElement xi;

  /** The Frobenius factors of this field. */
  private final QuadraticExtensionFieldElement[][] frobenius;

  /** The coefficients c0 to c5. */
  private final QuadraticExtensionFieldElement[] c = new QuadraticExtensionFieldElement[6];

  /**
   * Creates the element with the given first coefficients (copied; missing or {@code null} ones are
   * zero) of the field GF(p^2)[w]/(w^6 - xi); xi is neither a square nor a cube.
   */
  public SexticExtensionFieldElement(final QuadraticExtensionFieldElement xi,
      final QuadraticExtensionFieldElement... c) {
    this.xi = xi;
    this.frobenius = FROBENIUS.computeIfAbsent(xi.clone(), SexticExtensionFieldElement::factors);
    for (int i = 0; i < 6; i++) {
      this.c[i] = (i < c.length && c[i] != null) ? c[i].clone() : xi.newElement(BigInteger.ZERO);
    }
  }

  private static QuadraticExtensionFieldElement[][] factors(final QuadraticExtensionFieldElement xi) {
    final QuadraticExtensionFieldElement g1 = xi.clone();
    g1.exponentiate(xi.p.subtract(BigInteger.ONE).divide(BigInteger.valueOf(6)));
    // g_k = xi^((p^k - 1) / 6) = g_(k-1)^p g_1
    final QuadraticExtensionFieldElement g = xi.newElement(BigInteger.ONE);
    final QuadraticExtensionFieldElement[][] f = new QuadraticExtensionFieldElement[12][6];
    for (int k = 0; k < 12; k++, g.conjugate().multiply(g1)) {
      f[k][0] = xi.newElement(BigInteger.ONE);
      for (int i = 1; i < 6; i++) {
        f[k][i] = f[k][i - 1].clone().multiply(g);
      }
    }
    return f;
  }

  private static QuadraticExtensionFieldElement[] c(final GenericFieldElement e) {
    return ((SexticExtensionFieldElement) e).c;
  }

  @Override
  public SexticExtensionFieldElement add(final GenericFieldElement e) {
    for (int i = 0; i < 6; i++) {
      c[i].add(c(e)[i]);
    }
    return this;
  }

  @Override
  public SexticExtensionFieldElement subtract(final GenericFieldElement e) {
    for (int i = 0; i < 6; i++) {
      c[i].subtract(c(e)[i]);
    }
    return this;
  }

  @Override
  public SexticExtensionFieldElement negate() {
    for (final QuadraticExtensionFieldElement x : c) {
      x.negate();
    }
    return this;
  }

  @Override
  public SexticExtensionFieldElement multiply(final GenericFieldElement e) {
    final QuadraticExtensionFieldElement[] o = c(e), r = new QuadraticExtensionFieldElement[11];
    for (int k = 0; k < 11; k++) {
      r[k] = xi.newElement(BigInteger.ZERO);
    }
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 6; j++) {
        if (!c[i].isZero() && !o[j].isZero()) {
          r[i + j].add(c[i].clone().multiply(o[j]));
        }
      }
    }
    for (int k = 0; k < 6; k++) {
      c[k] = (k < 5) ? r[k].add(r[k + 6].multiply(xi)) : r[k];
    }
    return this;
  }

  @Override
  public SexticExtensionFieldElement square() {
    return multiply(this);
  }

  /** Squares this element (of the cyclotomic subgroup). */
  public SexticExtensionFieldElement squareUni() {
    return square();
  }

  /** Raises this element (of the cyclotomic subgroup) to the non-negative power {@code e}. */
  public SexticExtensionFieldElement exponentiateUni(final BigInteger e) {
    return (SexticExtensionFieldElement) exponentiate(e);
  }

  /** Multiplies this element by {@code e}, a line with coefficients 0, 2 and 3 only. */
  public SexticExtensionFieldElement multiplyDenseSparse023(final ExtensionFieldElement e) {
    return multiply(e);
  }

  /** Multiplies this element by {@code e}, a line with coefficients 0, 3 and 4 only. */
  public SexticExtensionFieldElement multiplyDenseSparse034(final ExtensionFieldElement e) {
    return multiply(e);
  }

  /** Multiplies this line with coefficients 0, 2 and 3 only by another such line {@code e}. */
  public SexticExtensionFieldElement multiplySparse023(final ExtensionFieldElement e) {
    return multiply(e);
  }

  /** Multiplies this line with coefficients 0, 3 and 4 only by another such line {@code e}. */
  public SexticExtensionFieldElement multiplySparse034(final ExtensionFieldElement e) {
    return multiply(e);
  }

  /** Raises this element to the power p^k, 0 <= k < 12. */
  public SexticExtensionFieldElement applyFrobenius(final int k) {
    for (int i = 0; i < 6; i++) {
      if ((k & 1) == 1) {
        c[i].conjugate();
      }
      c[i].multiply(frobenius[k][i]);
    }
    return this;
  }

  /** Raises this element to the power p^(2k); conjugate(3) maps w to -w. */
  public SexticExtensionFieldElement conjugate(final int k) {
    return applyFrobenius(2 * k);
  }

  /** Inverts this element: its 11 other conjugates multiplied, over its norm. */
  @Override
  public SexticExtensionFieldElement invert() {
    final SexticExtensionFieldElement f = clone(), t = getOne();
    for (int k = 1; k < 12; k++) {
      t.multiply(f.applyFrobenius(1));
    }
    final QuadraticExtensionFieldElement n = clone().multiply(t).c[0].invert();
    for (final QuadraticExtensionFieldElement x : t.c) {
      x.multiply(n);
    }
    return set(t);
  }

  @Override
  public boolean isZero() {
    return Arrays.stream(c).allMatch(QuadraticExtensionFieldElement::isZero);
  }

  @Override
  public SexticExtensionFieldElement newElement(final BigInteger value) {
    return new SexticExtensionFieldElement(xi, xi.newElement(value));
  }

  @Override
  public SexticExtensionFieldElement getOne() {
    return newElement(BigInteger.ONE);
  }

  @Override
  SexticExtensionFieldElement set(final GenericFieldElement e) {
    for (int i = 0; i < 6; i++) {
      c[i] = c(e)[i].clone();
    }
    return this;
  }

  @Override
  public SexticExtensionFieldElement clone() {
    return new SexticExtensionFieldElement(xi, c);
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof SexticExtensionFieldElement) && Arrays.equals(c((GenericFieldElement) o), c);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(c);
  }
}
