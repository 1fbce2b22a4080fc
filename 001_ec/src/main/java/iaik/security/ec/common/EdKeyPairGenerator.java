/*
 * Generates Ed25519 or X25519 key pairs. Each nested subclass fixes the algorithm by name.
 * generateKeyPair draws 32 random bytes as the private key, and EdPrivateKey derives the clamped
 * scalar and the public point from them.
 */
package iaik.security.ec.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates Ed25519 or X25519 key pairs from 32 random bytes.
 */
public abstract class EdKeyPairGenerator extends KeyPairGeneratorSpi {

  /**
   * Set by the constructor from the subclass name, and replaced by an EdParameterSpec passed to
   * initialize.
   */
  private EdParameterSpec params;

  private SecureRandom random;

  EdKeyPairGenerator(final String name) {
    params = EdStandardizedParameterFactory.getParametersByName(name);
  }

  /** Accepts the key sizes 255 and 256. */
  @Override
  public void initialize(final int keysize, final SecureRandom random) {
    // Only the bit size of the curve and of its 32-byte encoding are accepted; the parameters stay
    // those set by the constructor.
    if (keysize != 255 && keysize != 256) {
      throw new InvalidParameterException("Key size must be 255 or 256");
    }
    this.random = random;
  }

  @Override
  public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // Any EdParameterSpec is accepted, so it can replace the algorithm chosen by the subclass.
    if (!(params instanceof EdParameterSpec)) {
      throw new InvalidAlgorithmParameterException("EdParameterSpec required");
    }
    this.params = (EdParameterSpec) params;
    this.random = random;
  }

  @Override
  public KeyPair generateKeyPair() {
    if (random == null) {
      // Without caller randomness, a source suited to the order's security strength is chosen and
      // kept for later calls.
      random = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(params.getOrder()));
    }
    final byte[] key = new byte[32];
    random.nextBytes(key);
    final EdPrivateKey privateKey = new EdPrivateKey(params, key);
    // The public key is computed by the private key and cached there.
    return new KeyPair(privateKey.getPublicKey(), privateKey);
  }

  /** The generator of Ed25519 key pairs. */
  public static final class Ed25519 extends EdKeyPairGenerator {

    /** Creates the generator. */
    public Ed25519() {
      super("Ed25519");
    }
  }

  /** The generator of X25519 key pairs. */
  public static final class X25519 extends EdKeyPairGenerator {

    /** Creates the generator. */
    public X25519() {
      super("X25519");
    }
  }
}
