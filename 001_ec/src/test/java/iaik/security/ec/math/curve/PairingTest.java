/*
 * Tests the BN254 and BN256 pairings. It checks non-degeneracy and the order of e(P, Q), and
 * bilinearity on generator and random points. It also covers batch pairing of several first-group
 * points with one second-group point, the product of pairings, and the handling of neutral points
 * and of misplaced or mismatched inputs.
 */
package iaik.security.ec.math.curve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.security.ec.math.field.ExtensionFieldElement;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PairingTest {

  private static final SecureRandom RANDOM = new SecureRandom();

  private static BigInteger random(final Pairing e) {
    // A random value one bit shorter than the group order, plus one: for a 254-bit order it lies
    // between 1 and 2^253, so it is never zero.
    return new BigInteger(e.firstGroup.getOrder().bitLength() - 1, RANDOM).add(BigInteger.ONE);
  }

  private static ECPoint mul(final ECPoint p, final BigInteger k) {
    // Multiplies a clone, so the point passed in is not the one operated on.
    return p.clone().multiplyPoint(k);
  }

  @ParameterizedTest
  @ValueSource(strings = {"BN254", "BN256"})
  void bilinear(final String name) {
    final Pairing e = Pairing.getInstance(name);
    final ECPoint p = e.firstGroup.getGenerator(), q = e.secondGroup.getGenerator();
    final BigInteger a = random(e), b = random(e), ab = a.multiply(b), r = e.firstGroup.getOrder();
    final ExtensionFieldElement epq = e.pair(p, q), one = e.targetGroup.getOne();
    assertNotEquals(one, epq);
    // Raising the pairing value to the group order r must give one.
    assertEquals(one, epq.clone().exponentiate(r));
    // generator path (cached lines) and general Miller loop
    assertEquals(e.pair(mul(p, ab), q), e.pair(mul(p, a), mul(q, b)));
    // Moving the scalar from the first argument to the second must not change the value.
    assertEquals(e.pair(mul(p, ab), q), e.pair(p, mul(q, ab)));
    // Swapping which argument carries a and which carries b gives e(P, Q)^(ab) either way.
    assertEquals(e.pair(mul(p, a), mul(q, b)), e.pair(mul(p, b), mul(q, a)));
  }

  @ParameterizedTest
  @ValueSource(strings = {"BN254", "BN256"})
  void batchAndProduct(final String name) {
    final Pairing e = Pairing.getInstance(name);
    final ECPoint p = e.firstGroup.getGenerator(), q = mul(e.secondGroup.getGenerator(), random(e));
    final BigInteger a = random(e);
    // The neutral point at the last index must pair to one, so that the batch result matches
    // expected entry by entry.
    final ECPoint[] ps = {mul(p, a), p, e.firstGroup.getNeutralPoint()};
    final ExtensionFieldElement[] expected = {e.pair(ps[0], q), e.pair(p, q), e.targetGroup.getOne()};
    assertArrayEquals(expected, e.pair(ps, q));
    // e(aP, Q) times e(P, -aQ) is e(P, Q)^a times e(P, Q)^(-a), which is one.
    assertEquals(e.targetGroup.getOne(),
        e.pairProduct(new ECPoint[] {ps[0], p}, new ECPoint[] {q, mul(q, a).negatePoint()}));
  }

  @ParameterizedTest
  @ValueSource(strings = {"BN254", "BN256"})
  void errors(final String name) {
    final Pairing e = Pairing.getInstance(name);
    final ECPoint p = e.firstGroup.getGenerator(), q = e.secondGroup.getGenerator();
    final ExtensionFieldElement one = e.targetGroup.getOne();
    // A neutral point in either argument gives one rather than an error.
    assertEquals(one, e.pair(e.firstGroup.getNeutralPoint(), q));
    assertEquals(one, e.pair(p, e.secondGroup.getNeutralPoint()));
    assertArrayEquals(new ExtensionFieldElement[] {one},
        e.pair(new ECPoint[] {p}, e.secondGroup.getNeutralPoint()));
    // Points from the wrong group in either position are rejected.
    assertThrows(IllegalArgumentException.class, () -> e.pair(q, q));
    assertThrows(IllegalArgumentException.class, () -> e.pair(p, p));
    // A single wrong-group point in a batch makes the whole call fail.
    assertThrows(IllegalArgumentException.class, () -> e.pair(new ECPoint[] {p, q}, q));
    // Point arrays of unequal length are rejected.
    assertThrows(IllegalArgumentException.class,
        () -> e.pairProduct(new ECPoint[] {p}, new ECPoint[0]));
  }
}
