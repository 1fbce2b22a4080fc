package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionFieldElement;
import iaik.security.ec.math.field.SexticExtensionFieldElement;

import java.math.BigInteger;

/**
 * A bilinear pairing of a first and a second group of order r into the target group, a subgroup of
 * GF(p^12)*.
 */
public abstract class Pairing {

  /** The curves of the first and the second group, each with its generator and the order r. */
  public final EllipticCurve firstGroup, secondGroup;

  /** An element of the target group's field; {@code getOne()} gives a new one. */
  public final ExtensionFieldElement targetGroup;

  /** The loop counter of the Miller loop. */
  final BigInteger loopCounter;

  /** Creates a pairing of the given type; c2 is a {@link TwistedCurve}, pairingParameter is r. */
  Pairing(final PairingTypes type, final EllipticCurve c1, final EllipticCurve c2,
      final BigInteger pairingParameter, final BigInteger loopCounter) {
    firstGroup = c1;
    secondGroup = c2;
    c1.setOrder(pairingParameter);
    c2.setOrder(pairingParameter);
    final QuadraticExtensionFieldElement xi = ((TwistedCurve) c2).params.xi;
    targetGroup = new SexticExtensionFieldElement(xi, xi.newElement(BigInteger.ONE));
    this.loopCounter = loopCounter;
  }

  /**
   * Returns the optimal ate pairing on a Barreto-Naehrig curve y^2 = x^3 + 3: "BN254" (u =
   * 4965661367192848881, xi = 9 + i) or "BN256" (u = -0x6882F5C030B0A801, xi = 1 + i).
   *
   * @throws IllegalArgumentException for another name
   */
  public static Pairing getInstance(final String name) {
    final boolean bn254 = "BN254".equals(name);
    if (!bn254 && !"BN256".equals(name)) {
      throw new IllegalArgumentException("Unknown curve: " + name);
    }
    final BigInteger u = bn254 ? new BigInteger("4965661367192848881")
        : new BigInteger("-6882F5C030B0A801", 16);
    // the twist whose order r (2p - r) is a multiple of r
    for (final CurveParams.CurveType t : CurveParams.CurveType.values()) {
      final CurveParams params = new CurveParams(u, bn254 ? 9 : 1, t);
      final QuadraticExtensionFieldElement xi = params.xi, b = xi.newElement(BigInteger.valueOf(3));
      final TwistedCurve twist = new TwistedCurve(params, xi.newElement(BigInteger.ZERO),
          b.multiply((t == CurveParams.CurveType.TYPE_D) ? xi.clone().invert() : xi));
      ECPoint q = null;
      for (int i = 1; q == null; i++) {
        final QuadraticExtensionFieldElement x = xi.newElement(BigInteger.valueOf(i));
        final QuadraticExtensionFieldElement y = x.clone().square().multiply(x).add(twist.a6).sqrt();
        q = (y == null) ? null
            : twist.newPoint(x, y).multiplyPoint(params.p.shiftLeft(1).subtract(params.r));
      }
      if (!q.isNeutralPoint() && q.clone().multiplyPoint(params.r).isNeutralPoint()) {
        final PrimeCharacteristicFieldElement z =
            new PrimeCharacteristicFieldElement(BigInteger.ZERO, params.p);
        final EllipticCurve e = new EllipticCurve(z, z, z, z.newElement(BigInteger.valueOf(3)));
        // (1, 2) lies on y^2 = x^3 + 3, whose group of points has the prime order r
        e.setGenerator(e.newPoint(z.newElement(BigInteger.ONE), z.newElement(BigInteger.TWO)));
        twist.setGenerator(q);
        return new Type3Pairing(e, twist, params, PrimeCurveCoordinateTypes.AFFINE);
      }
    }
    throw new IllegalStateException("No twist of order r (2p - r)");
  }

  /** @return the pairings of the points p of the first group with q of the second */
  public abstract ExtensionFieldElement[] pair(ECPoint[] p, ECPoint q);

  /** @return the pairing of p of the first group with q of the second */
  public abstract ExtensionFieldElement pair(ECPoint p, ECPoint q);

  /** Maps p from the second group to the first, where such a map is known. */
  public abstract ECPoint applyIsomorphism(ECPoint p);

  /** @return the product of the pairings of p[i] with q[i] */
  public abstract ExtensionFieldElement pairProduct(ECPoint[] p, ECPoint[] q);
}
