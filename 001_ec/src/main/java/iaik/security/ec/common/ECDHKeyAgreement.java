/*
 * Implements single-phase ECDH as a JCE KeyAgreementSpi. engineInit stores the own private key;
 * engineDoPhase checks the peer's public key, multiplies its point by the private scalar and keeps
 * the x-coordinate. The engineGenerateSecret methods hand that secret out once. Keys of other
 * providers are converted through ECKeyFactory, and the calls must come in the order init, one
 * doPhase with lastPhase true, then generateSecret.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.ECPoint;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Elliptic curve Diffie-Hellman of SEC 1: the shared secret is the x-coordinate of dQ.
 */
public class ECDHKeyAgreement extends KeyAgreementSpi {

  /** The own private key. */
  private AbstractECPrivateKey privateKey;

  /** The shared secret, once computed. */
  private byte[] secret;

  /** Creates an uninitialized key agreement. */
  public ECDHKeyAgreement() {
  }

  @Override
  protected void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("EC private key required");
    }
    privateKey = translateKey((PrivateKey) key);
    // Re-initializing drops any secret that has not yet been taken.
    secret = null;
  }

  /**
   * The parameter spec and randomness are ignored, because the curve comes from the key.
   */
  @Override
  protected void engineInit(final Key key, final AlgorithmParameterSpec params, final SecureRandom random)
      throws InvalidKeyException {
    engineInit(key, random);
  }

  @Override
  protected Key engineDoPhase(final Key key, final boolean lastPhase) throws InvalidKeyException {
    if (privateKey == null) {
      throw new IllegalStateException("Not initialized!");
    }
    // This is a two-party agreement only, so the first phase must also be the last.
    if (!lastPhase) {
      throw new IllegalStateException("Only one phase");
    }
    if (!(key instanceof PublicKey)) {
      throw new InvalidKeyException("EC public key required");
    }
    final AbstractECPublicKey peer = translateKey((PublicKey) key);
    final EllipticCurve curve = privateKey.getParams().getCurve();
    // The peer's parameters must equal the own ones by value and its point must lie on the curve,
    // so a point of another curve is never multiplied by the private scalar.
    if (!peer.getParams().equals(privateKey.getParams()) || !curve.containsPoint(peer.getW())) {
      throw new InvalidKeyException("Public key not on the curve of the private key");
    }
    final ECPoint z = Util.multiply(curve.getIAIKCurve().newPoint(peer.getW()), privateKey.getS());
    // The neutral point has no affine x-coordinate to use as the secret.
    if (z.isNeutralPoint()) {
      throw new InvalidKeyException("Shared point is the neutral point");
    }
    secret = encodeSecret(curve, z.toECPoint());
    // A single-phase agreement produces no intermediate key.
    return null;
  }

  /** @return the key of this library for the given private key */
  AbstractECPrivateKey translateKey(final PrivateKey key) throws InvalidKeyException {
    return ECKeyFactory.translateKey(key);
  }

  /** @return the key of this library for the given public key */
  AbstractECPublicKey translateKey(final PublicKey key) throws InvalidKeyException {
    return ECKeyFactory.translateKey(key);
  }

  /** @return the shared secret of the shared point z: its x-coordinate as field-size bytes */
  byte[] encodeSecret(final EllipticCurve curve, final java.security.spec.ECPoint z) {
    return Util.toByteArray(z.getAffineX(), curve.getFieldByteLength());
  }

  @Override
  protected byte[] engineGenerateSecret() {
    if (secret == null) {
      throw new IllegalStateException("Key agreement not completed");
    }
    // The secret is handed out once and then cleared, so a second call throws until another
    // doPhase.
    final byte[] result = secret;
    secret = null;
    return result;
  }

  @Override
  protected int engineGenerateSecret(final byte[] sharedSecret, final int offset) throws ShortBufferException {
    // The size check runs before the secret is taken, so a too-small buffer leaves the secret in
    // place for a retry; when there is no secret, engineGenerateSecret throws
    // IllegalStateException instead.
    if (secret != null && sharedSecret.length - offset < secret.length) {
      throw new ShortBufferException("Output buffer too small");
    }
    final byte[] s = engineGenerateSecret();
    System.arraycopy(s, 0, sharedSecret, offset, s.length);
    return s.length;
  }

  @Override
  protected SecretKey engineGenerateSecret(final String algorithm) {
    return new SecretKeySpec(engineGenerateSecret(), algorithm);
  }
}
