package iaik.security.ec.common;

import java.math.BigInteger;

/**
 * Frequently used constants.
 */
public final class Constants {

  /** The integer 0. */
  public static final BigInteger BIG_0 = BigInteger.ZERO;

  /** The integer 2. */
  public static final BigInteger BIG_2 = BigInteger.TWO;

  /** The integer 6. */
  public static final BigInteger BIG_6 = BigInteger.valueOf(6);

  private Constants() {
  }
}
