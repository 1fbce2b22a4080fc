package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionFieldElement;

import java.math.BigInteger;

/**
 * The sextic twist y^2 = x^3 + b' over GF(p^2) of a Barreto-Naehrig curve.
 */
final class TwistedCurve extends EllipticCurve {

  /** The parameters of the curve. */
  final CurveParams params;

  /** The factors of the Frobenius map on x and y. */
  private final QuadraticExtensionFieldElement fx, fy;

  /** Creates the twist y^2 = x^3 + b' (b' = b/xi for TYPE_D, b xi for TYPE_M). */
  TwistedCurve(final CurveParams params, final GenericFieldElement zero,
      final GenericFieldElement b) {
    super(zero, zero, zero, b);
    this.params = params;
    final BigInteger pm1 = params.p.subtract(BigInteger.ONE);
    // untwisting, raising to p and twisting multiply x by xi^(+-(p-1)/3) and y by xi^(+-(p-1)/2)
    fx = params.xi.clone();
    fx.exponentiate(pm1.divide(BigInteger.valueOf(3)));
    fy = params.xi.clone();
    fy.exponentiate(pm1.shiftRight(1));
    if (params.type == CurveParams.CurveType.TYPE_M) {
      fx.invert();
      fy.invert();
    }
  }

  /** Maps q (not neutral) in place to its image under the p-power Frobenius map. */
  ECPoint frobenius(final ECPoint q) {
    final Coordinate c = q.coordinate;
    q.coordinate = new Coordinate(
        ((QuadraticExtensionFieldElement) c.x.clone()).conjugate().multiply(fx),
        ((QuadraticExtensionFieldElement) c.y.clone()).conjugate().multiply(fy));
    return q;
  }
}
