package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.DrbgParameters;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * The security strengths of NIST SP 800-57, in ascending order.
 */
public enum SecurityStrength {
  /** 80 bits. */
  BITS_80(80),
  /** 112 bits. */
  BITS_112(112),
  /** 128 bits. */
  BITS_128(128),
  /** 192 bits. */
  BITS_192(192),
  /** 256 bits. */
  BITS_256(256);

  /** The strength in bits. */
  final int bits;

  SecurityStrength(final int bits) {
    this.bits = bits;
  }

  /** @return the strength of a curve of the given group order (half its bit length, per SP 800-57) */
  public static SecurityStrength getSecurityStrength(final BigInteger order) {
    final int half = order.bitLength() / 2;
    SecurityStrength result = BITS_80;
    for (final SecurityStrength s : values()) {
      if (s.bits <= half) {
        result = s;
      }
    }
    return result;
  }

  /** @return the JDK's DRBG instantiated at the given strength */
  public static SecureRandom getSecureRandom(final SecurityStrength strength) {
    try {
      return SecureRandom.getInstance("DRBG",
          DrbgParameters.instantiation(strength.bits, DrbgParameters.Capability.NONE, null));
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }
}
