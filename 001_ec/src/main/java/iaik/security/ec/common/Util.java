package iaik.security.ec.common;

import java.math.BigInteger;

/**
 * Conversion and check helpers.
 */
public final class Util {

  private Util() {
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
