/*
 * Converts Curve25519 points between the short Weierstrass model used by the library's curve
 * arithmetic and the 32-byte little-endian encodings of X25519 (Montgomery u) and Ed25519 (Edwards
 * y, with the parity of x in the top bit). newSpec builds the parameters of both on such a curve
 * and gets the base point by decoding it. encode and decode are the two directions of this
 * mapping.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Curve25519 (RFC 7748, RFC 8032) in short Weierstrass form and its encodings: Montgomery (u, v) is
 * Weierstrass (u + A/3, v); Edwards (x, y) is Montgomery ((1 + y) / (1 - y), c u / x), c^2 = -(A + 2).
 */
final class Curve25519 {

  private static final BigInteger ONE = BigInteger.ONE, P = ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)),
      A = BigInteger.valueOf(486662), A3 = div(A, 3), C = sqrt(A.add(BigInteger.TWO).negate());

  private Curve25519() {
  }

  private static BigInteger div(final BigInteger a, final long b) {
    return div(a, BigInteger.valueOf(b));
  }

  private static BigInteger div(final BigInteger a, final BigInteger b) {
    return a.multiply(b.modInverse(P)).mod(P);
  }

  private static BigInteger sqrt(final BigInteger v) {
    final PrimeCharacteristicFieldElement r = new PrimeCharacteristicFieldElement(v, P).sqrt();
    return (r == null) ? null : r.toBigInteger();
  }

  /** Edwards x of Montgomery (u, v); 0 for v = 0, the point (0, -1). */
  private static BigInteger edwardsX(final BigInteger u, final BigInteger v) {
    return (v.signum() == 0) ? BigInteger.ZERO : div(C.multiply(u), v);
  }

  /** Parameters of Ed25519 (edwards) or X25519, each on a curve of its own encoding. */
  static EdParameterSpec newSpec(final boolean edwards) {
    final BigInteger a2 = A.multiply(A);
    // a = (3 - A^2)/3 and b = A(2A^2 - 9)/27 mod P give the Weierstrass curve onto which x = u +
    // A/3 maps the Montgomery curve v^2 = u^3 + A u^2 + u.
    final EllipticCurve curve = new EllipticCurve(new EllipticCurve.PrimeField(P),
        div(BigInteger.valueOf(3).subtract(a2), 3), div(A.multiply(a2.shiftLeft(1).subtract(BigInteger.valueOf(9))), 27));
    curve.edwards = edwards;
    // the base point of RFC 8032: y = 4/5, x even (Montgomery u = 9)
    final ECPoint g = decode(Util.intToLEBytes(div(BigInteger.valueOf(4), 5), 32), 32, true);
    final BigInteger order = ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    return new EdParameterSpec(curve, g, order, 8, edwards ? "1.3.101.112" : "1.3.101.110",
        edwards ? "Ed25519" : "X25519");
  }

  static byte[] encode(final ECPoint p, final boolean edwards) {
    // The neutral point is u = 0 for X25519, which gives 32 zero bytes, and y = 1 with a clear
    // sign bit for Ed25519, which gives byte 0 = 1 and all other bytes 0.
    final boolean neutral = (p == ECPoint.POINT_INFINITY);
    final BigInteger u = neutral ? BigInteger.ZERO : p.getAffineX().subtract(A3).mod(P);
    if (!edwards) {
      return Util.intToLEBytes(u, 32);
    }
    // y = (u - 1)/(u + 1) undoes decode's u = (1 + y)/(1 - y); bit 255 is always free for the sign
    // because y < P < 2^255.
    final byte[] r = Util.intToLEBytes(neutral ? ONE : div(u.subtract(ONE), u.add(ONE)), 32);
    if (!neutral && edwardsX(u, p.getAffineY()).testBit(0)) {
      r[31] |= (byte) 0x80;
    }
    return r;
  }

  static ECPoint decode(final byte[] data, final int length, final boolean edwards) {
    if (length != 32 || data.length < length) {
      throw new IllegalArgumentException("Invalid point encoding length");
    }
    final byte[] d = Arrays.copyOf(data, 32);
    final boolean bit = d[31] < 0;
    d[31] &= 0x7F;
    final BigInteger y = Util.bytesInLEToInt(d);
    // X25519 reduces any 255-bit value mod P, while Ed25519 rejects y ≥ P, and rejects y = 1 with
    // the sign bit set because x is 0 there.
    BigInteger u = y.mod(P);
    if (edwards) {
      if (y.compareTo(P) >= 0 || (y.equals(ONE) && bit)) {
        throw new IllegalArgumentException("Invalid point encoding");
      }
      if (y.equals(ONE)) {
        return ECPoint.POINT_INFINITY;
      }
      // For example, the base point y = 4/5 gives u = (9/5)/(1/5) = 9.
      u = div(ONE.add(y), ONE.subtract(y));
    }
    // X25519 keeps whichever root sqrt returns, since a u encoding carries no sign.
    BigInteger v = sqrt(u.multiply(u.multiply(u.add(A)).add(ONE)));
    if (v == null) {
      throw new IllegalArgumentException("Point not on the curve");
    }
    // Replacing v by P - v negates Edwards x and flips its parity; when v = 0, x is 0 and cannot
    // be made odd.
    if (edwards && edwardsX(u, v).testBit(0) != bit) {
      if (v.signum() == 0) {
        throw new IllegalArgumentException("Invalid point encoding");
      }
      v = P.subtract(v);
    }
    return new ECPoint(u.add(A3).mod(P), v);
  }
}
