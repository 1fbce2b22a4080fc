package iaik.security.ec.math.curve;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The non-adjacent form of a non-negative integer; digit 0 is the least significant.
 */
final class NafEncoding {

  /** The digits -1, 0 or 1; the last one is 1 (none for zero). */
  private final byte[] digits;

  NafEncoding(BigInteger k) {
    final byte[] d = new byte[k.bitLength() + 1];
    int n = 0;
    for (; k.signum() > 0; k = k.shiftRight(1)) {
      d[n] = (byte) (k.testBit(0) ? 2 - (k.intValue() & 3) : 0);
      k = k.subtract(BigInteger.valueOf(d[n++]));
    }
    digits = Arrays.copyOf(d, n);
  }

  /** @return the number of digits */
  int getLength() {
    return digits.length;
  }

  /** @return the digit of weight 2^i */
  int getDigit(final int i) {
    return digits[i];
  }
}
