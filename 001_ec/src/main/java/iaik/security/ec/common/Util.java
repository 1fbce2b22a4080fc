package iaik.security.ec.common;

import iaik.security.ec.math.curve.ECPoint;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.DrbgParameters;
import java.security.SecureRandom;

/**
 * Conversion and check helpers.
 */
public final class Util {

  private Util() {
  }

  /** @return p times k, with the side-channel protected ladder while that protection is on */
  static ECPoint multiply(final ECPoint p, final BigInteger k) {
    return ECCelerate.isSideChannelProtectionEnabled() ? p.secureMultiplyPoint(k) : p.multiplyPoint(k);
  }

  /** Refuses (IllegalArgumentException) a JDK DRBG instantiated below the given strength. */
  public static void checkSecureRandom(final SecureRandom random, final SecurityStrength strength) {
    if (random.getParameters() instanceof DrbgParameters.Instantiation
        && ((DrbgParameters.Instantiation) random.getParameters()).getStrength() < strength.bits) {
      throw new IllegalArgumentException("The random generator is weaker than " + strength);
    }
  }

  /** Refuses (IllegalArgumentException) "HMAC_DRBG_" + digest + "_SP80090" if weaker than the strength. */
  public static void checkSecureRandom(final String drbgName, final SecurityStrength strength) {
    final int bits = switch (drbgName) {
      case "HMAC_DRBG_SHA-1_SP80090" -> 128;
      case "HMAC_DRBG_SHA-224_SP80090" -> 192;
      case "HMAC_DRBG_SHA-256_SP80090", "HMAC_DRBG_SHA-384_SP80090", "HMAC_DRBG_SHA-512_SP80090" -> 256;
      default -> throw new IllegalArgumentException("Unknown DRBG " + drbgName);
    };
    if (bits < strength.bits) {
      throw new IllegalArgumentException(drbgName + " is weaker than " + strength);
    }
  }

  /** @return the unsigned big-endian bytes of {@code value}, left-padded with zeros to {@code length} */
  public static byte[] toByteArray(final BigInteger value, final int length) {
    final byte[] b = value.toByteArray();
    final byte[] result = new byte[length];
    final int n = Math.min(b.length, length);
    System.arraycopy(b, b.length - n, result, length - n, n);
    return result;
  }

  /** @return the unsigned integer of the given little-endian bytes */
  public static BigInteger bytesInLEToInt(final byte[] data) {
    return bytesInLEToInt(data, 0);
  }

  /** @return the unsigned integer of the little-endian bytes from {@code offset} to the end */
  public static BigInteger bytesInLEToInt(final byte[] data, final int offset) {
    final byte[] be = new byte[data.length - offset];
    for (int i = 0; i < be.length; i++) {
      be[i] = data[data.length - 1 - i];
    }
    return new BigInteger(1, be);
  }

  /** @return the {@code length} little-endian bytes of {@code value} */
  public static byte[] intToLEBytes(final BigInteger value, final int length) {
    final byte[] be = toByteArray(value, length);
    final byte[] le = new byte[length];
    for (int i = 0; i < length; i++) {
      le[i] = be[length - 1 - i];
    }
    return le;
  }
}
