/*
 * Both initialize methods set the domain parameters and the randomness that generateKeyPair needs.
 * generateKeyPair then draws the private scalar d by rejection sampling and multiplies the
 * generator by d to get the public point.
 */
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates EC key pairs: a random d in [1, n - 1] and the point dG.
 */
public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

  /** The domain parameters. */
  private ECParameterSpec params;

  /** The source of randomness. */
  private SecureRandom random;

  /** Creates an uninitialized generator. */
  public ECKeyPairGenerator() {
  }

  /** Initializes the generator for the curve secp<i>keysize</i>r1. */
  @Override
  public void initialize(final int keysize, final SecureRandom random) {
    // For example, keysize 256 looks up "secp256r1"; a size with no such named curve yields null
    // and an exception.
    final ECParameterSpec p = ECStandardizedParameterFactory.getParametersByName("secp" + keysize + "r1");
    if (p == null) {
      throw new InvalidParameterException("No curve of " + keysize + " bits");
    }
    this.params = p;
    this.random = random;
  }

  @Override
  public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof java.security.spec.ECParameterSpec)) {
      throw new InvalidAlgorithmParameterException("EC parameters required");
    }
    this.params = ECParameterSpec.getParameterSpec((java.security.spec.ECParameterSpec) params);
    this.random = random;
  }

  @Override
  public KeyPair generateKeyPair() {
    if (params == null) {
      throw new IllegalStateException("Not initialized!");
    }
    final BigInteger n = params.getOrder();
    if (random == null) {
      // Without caller randomness, a source matching the security strength of n is chosen once and
      // kept for later pairs.
      random = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(n));
    }
    BigInteger d;
    do {
      // Since n ≥ 2^(bits-1), about half or more of the candidates lie below n, so the loop ends
      // after about two tries on average. Rejecting 0 and values ≥ n keeps d uniform in [1, n -
      // 1].
      d = new BigInteger(n.bitLength(), random);
    } while (d.signum() == 0 || d.compareTo(n) >= 0);
    final java.security.spec.ECPoint w =
        Util.multiply(params.getCurve().getIAIKCurve().newPoint(params.getGenerator()), d).toECPoint();
    return new KeyPair(new ECPublicKey(params, w), new ECPrivateKey(params, d));
  }
}
