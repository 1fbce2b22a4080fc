package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve y^2 + a1 xy = x^3 + a2 x^2 + a4 x + a6 over any field: a1 = a2 = 0 gives the
 * curves y^2 = x^3 + ax + b over prime fields and their twists, a1 = 1 and a4 = 0 the curves
 * y^2 + xy = x^3 + ax^2 + b over binary fields.
 */
public class EllipticCurve {

  /** The curve coefficients. */
  final GenericFieldElement a1, a2, a4, a6;

  /** The generator, or {@code null}. */
  private ECPoint generator;

  /** The order of the generator, or {@code null}. */
  private BigInteger order;

  /**
   * Creates the curve y^2 + a1 xy = x^3 + a2 x^2 + a4 x + a6.
   *
   * @param a1 the coefficient of xy
   * @param a2 the coefficient of x^2
   * @param a4 the coefficient of x
   * @param a6 the constant coefficient
   */
  public EllipticCurve(final GenericFieldElement a1, final GenericFieldElement a2,
      final GenericFieldElement a4, final GenericFieldElement a6) {
    this.a1 = a1;
    this.a2 = a2;
    this.a4 = a4;
    this.a6 = a6;
  }

  /** @return a new point with the given affine coordinates (not checked) */
  public ECPoint newPoint(final GenericFieldElement x, final GenericFieldElement y) {
    return new ECPoint(this, new Coordinate(x, y));
  }

  /** @return a new point of this curve with the coordinates of the given point */
  public ECPoint newPoint(final java.security.spec.ECPoint p) {
    if (p == java.security.spec.ECPoint.POINT_INFINITY) {
      return getNeutralPoint();
    }
    return newPoint(a6.newElement(p.getAffineX()), a6.newElement(p.getAffineY()));
  }

  /** @return a new neutral point of this curve */
  public ECPoint getNeutralPoint() {
    return newPoint(null, null);
  }

  /** @return a copy of the generator, or {@code null} if none is set */
  public ECPoint getGenerator() {
    return (generator == null) ? null : generator.clone();
  }

  /** Sets the generator of this curve. */
  public void setGenerator(final ECPoint generator) {
    this.generator = generator.clone();
  }

  /** @return the order of the generator, or {@code null} if none is set */
  public BigInteger getOrder() {
    return order;
  }

  /** Sets the order of the generator. */
  public void setOrder(final BigInteger order) {
    this.order = order;
  }

  /** @return whether the given coordinates are those of the neutral point or of a point of this curve */
  public boolean containsCoordinate(final Coordinate c) {
    if (c.x == null) {
      return true;
    }
    if (c.x.getClass() != a6.getClass() || c.y.getClass() != a6.getClass()) {
      return false;
    }
    // y^2 + a1 xy == ((x + a2) x + a4) x + a6
    final GenericFieldElement left = c.y.clone().square().add(a1.clone().multiply(c.x).multiply(c.y));
    final GenericFieldElement right = c.x.clone().add(a2).multiply(c.x).add(a4).multiply(c.x).add(a6);
    return left.equals(right);
  }
}
