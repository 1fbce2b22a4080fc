/*
 * Checks the provider on the binary Koblitz curve sect283k1: key generation and ECDH between two
 * fresh key pairs, compressed point encoding and decoding, including the point with x = 0, and a
 * SHA-256 ECDSA sign and verify round trip. Every key pair comes from pair(), so all keys share
 * the one parameter set.
 */
package iaik.security.ec.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECPoint;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class BinaryCurveTest {

  private static final ECParameterSpec K283 = ECStandardizedParameterFactory.getParametersByName("sect283k1");

  private static KeyPair pair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", ECCelerate.getInstance());
    g.initialize(K283, null);
    return g.generateKeyPair();
  }

  private static byte[] agree(KeyPair own, KeyPair peer) throws Exception {
    KeyAgreement ka = KeyAgreement.getInstance("ECDH", ECCelerate.getInstance());
    ka.init(own.getPrivate());
    ka.doPhase(peer.getPublic(), true);
    return ka.generateSecret();
  }

  @Test
  void keyPairAndEcdh() throws Exception {
    EllipticCurve curve = K283.getCurve();
    assertEquals(FieldTypes.BINARY_FIELD, curve.getField().getFieldType());
    // Multiplying the generator by the group order must give the point at infinity, which checks
    // that the order belongs to this generator.
    assertEquals(ECPoint.POINT_INFINITY, curve.multiplyPoint(K283.getGenerator(), K283.getOrder()));
    KeyPair a = pair(), b = pair();
    assertTrue(curve.containsPoint(((java.security.interfaces.ECPublicKey) a.getPublic()).getW()));
    // Each side combines its own private key with the other's public key, and both sides must
    // derive the same bytes.
    assertArrayEquals(agree(a, b), agree(b, a));
  }

  @Test
  void compressedPointsDecode() throws Exception {
    EllipticCurve curve = K283.getCurve();
    ECPoint w = ((java.security.interfaces.ECPublicKey) pair().getPublic()).getW();
    // Multiplying by n - 1 gives the negative of w, since n w is the point at infinity.
    ECPoint neg = curve.multiplyPoint(w, K283.getOrder().subtract(BigInteger.ONE));
    // w and -w = (x, x + y) carry the two values of the compression bit
    byte[] cw = curve.encodePoint(w, PointEncoders.COMPRESSED), cn = curve.encodePoint(neg, PointEncoders.COMPRESSED);
    assertNotEquals(cw[0], cn[0]);
    assertEquals(w, curve.decodePoint(cw));
    assertEquals(neg, curve.decodePoint(cn));
    // x = 0: y = sqrt(b), the point of order 2
    byte[] c0 = new byte[37];
    // Prefix 2 selects the compressed form with compression bit 0.
    c0[0] = 2;
    ECPoint t = curve.decodePoint(c0);
    assertEquals(new ECPoint(BigInteger.ZERO, BigInteger.ONE), t);
    // Doubling this point yields infinity, which confirms that its order is 2.
    assertEquals(ECPoint.POINT_INFINITY, curve.multiplyPoint(t, BigInteger.TWO));
  }

  @Test
  void ecdsa() throws Exception {
    KeyPair a = pair();
    Signature s = Signature.getInstance("SHA256withECDSA", ECCelerate.getInstance());
    s.initSign(a.getPrivate());
    s.update(new byte[] {1, 2, 3});
    byte[] sig = s.sign();
    s.initVerify(a.getPublic());
    s.update(new byte[] {1, 2, 3});
    assertTrue(s.verify(sig));
    // The verify above reset the object for verification, so this update starts a new message
    // whose last byte differs, and the old signature must fail.
    s.update(new byte[] {1, 2, 4});
    assertFalse(s.verify(sig));
  }
}
