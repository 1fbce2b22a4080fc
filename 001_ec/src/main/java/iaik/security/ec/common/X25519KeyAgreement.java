package iaik.security.ec.common;

import iaik.security.ec.math.curve.ECPoint;
import iaik.security.ec.provider.ECCelerate;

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
 * X25519 of RFC 7748: the shared secret is the 32-byte little-endian u-coordinate of sP.
 */
public final class X25519KeyAgreement extends KeyAgreementSpi {

  private EdPrivateKey privateKey;

  private byte[] secret;

  @Override
  protected void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("X25519 private key required");
    }
    privateKey = EdKeyFactory.translateKey((PrivateKey) key);
    secret = null;
  }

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
    if (!lastPhase) {
      throw new IllegalStateException("X25519 has only one phase");
    }
    if (!(key instanceof PublicKey)) {
      throw new InvalidKeyException("X25519 public key required");
    }
    final ECPoint p = privateKey.getParams().getCurve().getIAIKCurve()
        .newPoint(EdKeyFactory.translateKey((PublicKey) key).getW());
    final ECPoint z = ECCelerate.isSideChannelProtectionEnabled() ? p.secureMultiplyPoint(privateKey.getS())
        : p.multiplyPoint(privateKey.getS());
    if (z.isNeutralPoint()) {
      throw new InvalidKeyException("Shared secret is zero");
    }
    secret = Curve25519.encode(z.toECPoint(), false);
    return null;
  }

  @Override
  protected byte[] engineGenerateSecret() {
    if (secret == null) {
      throw new IllegalStateException("Key agreement not completed");
    }
    final byte[] result = secret;
    secret = null;
    return result;
  }

  @Override
  protected int engineGenerateSecret(final byte[] sharedSecret, final int offset) throws ShortBufferException {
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
