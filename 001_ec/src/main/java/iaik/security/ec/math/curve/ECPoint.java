package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * A mutable point of an {@link EllipticCurve} in affine coordinates; the operations work in place
 * and return {@code this}.
 */
public class ECPoint implements Cloneable {

  /** The curve of this point. */
  final EllipticCurve curve;

  /** The coordinates of this point. */
  public Coordinate coordinate;

  ECPoint(final EllipticCurve curve, final Coordinate coordinate) {
    this.curve = curve;
    this.coordinate = coordinate;
  }

  /** @return whether this is the neutral point */
  public boolean isNeutralPoint() {
    return coordinate.x == null;
  }

  /** Brings the point to affine coordinates, which it always has here. */
  public ECPoint scalePoint() {
    return this;
  }

  /** Negates this point: (x, y) becomes (x, -y - a1 x). */
  public ECPoint negatePoint() {
    if (!isNeutralPoint()) {
      coordinate = new Coordinate(coordinate.x.clone(),
          coordinate.y.clone().negate().subtract(curve.a1.clone().multiply(coordinate.x)));
    }
    return this;
  }

  /** Doubles this point. */
  public ECPoint doublePoint() {
    if (isNeutralPoint()) {
      return this;
    }
    final GenericFieldElement x = coordinate.x, y = coordinate.y;
    // lambda = (3x^2 + 2 a2 x + a4 - a1 y) / (2y + a1 x)
    final GenericFieldElement den = y.clone().add(y).add(curve.a1.clone().multiply(x));
    if (den.isZero()) {
      coordinate = new Coordinate(null, null);
      return this;
    }
    final GenericFieldElement x2 = x.clone().square();
    final GenericFieldElement a2x = curve.a2.clone().multiply(x);
    final GenericFieldElement num = x2.clone().add(x2).add(x2).add(a2x).add(a2x).add(curve.a4)
        .subtract(curve.a1.clone().multiply(y));
    return finish(num.multiply(den.invert()), x);
  }

  /** Adds the point {@code q} to this point. */
  public ECPoint addPoint(final ECPoint q) {
    if (q.isNeutralPoint()) {
      return this;
    }
    if (isNeutralPoint()) {
      coordinate = q.coordinate.clone();
      return this;
    }
    final Coordinate c = q.coordinate;
    if (coordinate.x.equals(c.x)) {
      if (coordinate.y.equals(c.y)) {
        return doublePoint();
      }
      coordinate = new Coordinate(null, null);
      return this;
    }
    final GenericFieldElement lambda = c.y.clone().subtract(coordinate.y)
        .multiply(c.x.clone().subtract(coordinate.x).invert());
    return finish(lambda, c.x);
  }

  /** Sets this point to the third intersection of the line of slope lambda, negated. */
  private ECPoint finish(final GenericFieldElement lambda, final GenericFieldElement x2) {
    final GenericFieldElement x1 = coordinate.x, y1 = coordinate.y;
    // x3 = lambda^2 + a1 lambda - a2 - x1 - x2, y3 = lambda (x1 - x3) - y1 - a1 x3
    final GenericFieldElement x3 = lambda.clone().square().add(curve.a1.clone().multiply(lambda))
        .subtract(curve.a2).subtract(x1).subtract(x2);
    final GenericFieldElement y3 = lambda.clone().multiply(x1.clone().subtract(x3)).subtract(y1)
        .subtract(curve.a1.clone().multiply(x3));
    coordinate = new Coordinate(x3, y3);
    return this;
  }

  /** Multiplies this point by the scalar {@code k}. */
  public ECPoint multiplyPoint(BigInteger k) {
    final ECPoint base = clone();
    if (k.signum() < 0) {
      base.negatePoint();
      k = k.negate();
    }
    coordinate = new Coordinate(null, null);
    for (int i = k.bitLength() - 1; i >= 0; i--) {
      doublePoint();
      if (k.testBit(i)) {
        addPoint(base);
      }
    }
    return this;
  }

  /**
   * Multiplies this point by the non-negative scalar {@code k} with a Montgomery ladder, which does
   * one addition and one doubling for every bit of {@code k}.
   */
  public ECPoint secureMultiplyPoint(final BigInteger k) {
    final ECPoint r0 = curve.getNeutralPoint();
    final ECPoint r1 = clone();
    for (int i = k.bitLength() - 1; i >= 0; i--) {
      final boolean bit = k.testBit(i);
      (bit ? r0 : r1).addPoint(bit ? r1 : r0);
      (bit ? r1 : r0).doublePoint();
    }
    coordinate = r0.coordinate;
    return this;
  }

  /** @return this point as a JDK point */
  public java.security.spec.ECPoint toECPoint() {
    return isNeutralPoint() ? java.security.spec.ECPoint.POINT_INFINITY
        : new java.security.spec.ECPoint(coordinate.x.toBigInteger(), coordinate.y.toBigInteger());
  }

  @Override
  public ECPoint clone() {
    return new ECPoint(curve, coordinate.clone());
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof ECPoint) && coordinate.equals(((ECPoint) o).coordinate);
  }

  @Override
  public int hashCode() {
    return coordinate.hashCode();
  }
}
