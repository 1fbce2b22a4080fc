package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * Computes kP + lQ for ECDSA verification and compares its x-coordinate modulo the curve order with r.
 */
public final class ECDSAMultiplySimultaneouslyAndCompareHelper {

  /** The curve, which knows the order. */
  private final EllipticCurve curve;

  /** The points P and Q. */
  private ECPoint p, q;

  /** Creates the helper for the given curve, whose order must be set. */
  public ECDSAMultiplySimultaneouslyAndCompareHelper(final EllipticCurve curve) {
    this.curve = curve;
  }

  /** Sets the point P. */
  public void precomputeFirstPoint(final ECPoint point) {
    p = point.clone();
  }

  /** Sets the point Q. */
  public void precomputeSecondPoint(final ECPoint point) {
    q = point.clone();
  }

  /** @return whether x(kP + lQ) mod n equals r; false if kP + lQ is the neutral point */
  public boolean multiplyAndCompare(final BigInteger k, final BigInteger l, final BigInteger r) {
    final ECPoint sum = p.clone().multiplyPoint(k).addPoint(q.clone().multiplyPoint(l)).scalePoint();
    return !sum.isNeutralPoint() && sum.coordinate.getX().toBigInteger().mod(curve.getOrder()).equals(r);
  }
}
