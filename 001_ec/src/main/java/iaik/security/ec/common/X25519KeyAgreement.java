/*
 * X25519 key agreement: fills the ECDH engine's hooks so that keys are turned into Ed-family keys
 * and the shared point is written as the 32-byte little-endian u-coordinate.
 */
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;

/**
 * X25519 of RFC 7748: the shared secret is the 32-byte little-endian u-coordinate of sP.
 */
public final class X25519KeyAgreement extends ECDHKeyAgreement {

  @Override
  AbstractECPrivateKey translateKey(final PrivateKey key) throws InvalidKeyException {
    return EdKeyFactory.translateKey(key);
  }

  @Override
  AbstractECPublicKey translateKey(final PublicKey key) throws InvalidKeyException {
    return EdKeyFactory.translateKey(key);
  }

  @Override
  byte[] encodeSecret(final EllipticCurve curve, final ECPoint z) {
    // The false flag picks the u encoding of RFC 7748, not RFC 8032's Edwards encoding.
    return Curve25519.encode(z, false);
  }
}
