package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.QuadraticExtensionFieldElement;

import java.math.BigInteger;

/**
 * The parameters of a Barreto-Naehrig curve y^2 = x^3 + 3 of parameter u and its sextic twist over
 * GF(p^2) = GF(p)[i]/(i^2 + 1).
 */
final class CurveParams {

  /** The sextic twists: y^2 = x^3 + b/xi (D) and y^2 = x^3 + b xi (M). */
  enum CurveType {
    /** The divisive twist, mapped to the curve by (x, y) -> (x w^2, y w^3). */
    TYPE_D,
    /** The multiplicative twist, mapped to the curve by (x, y) -> (x w^-2, y w^-3). */
    TYPE_M
  }

  /** The curve parameter u, the prime p = 36u^4 + 36u^3 + 24u^2 + 6u + 1 and the group order r. */
  final BigInteger u, p, r;

  /** The non-residue xi of GF(p^12) = GF(p^2)[w]/(w^6 - xi). */
  final QuadraticExtensionFieldElement xi;

  /** The type of the twist. */
  final CurveType type;

  CurveParams(final BigInteger u, final int xi0, final CurveType type) {
    this.u = u;
    final BigInteger s = BigInteger.valueOf(6).multiply(u), t = s.multiply(u);
    // r = 36u^4 + 36u^3 + 18u^2 + 6u + 1 = t^2 + st + 3t + s + 1 with s = 6u, t = 6u^2
    r = t.multiply(t).add(s.multiply(t)).add(t.multiply(BigInteger.valueOf(3))).add(s)
        .add(BigInteger.ONE);
    p = r.add(t);
    xi = new QuadraticExtensionFieldElement(BigInteger.valueOf(xi0), BigInteger.ONE, p);
    this.type = type;
  }

  /** @return the group order r */
  BigInteger getPairingParameter() {
    return r;
  }

  /** @return the curve parameter u */
  BigInteger getCurveParameter() {
    return u;
  }

  /** @return the twist type */
  CurveType getCurveType() {
    return type;
  }
}
