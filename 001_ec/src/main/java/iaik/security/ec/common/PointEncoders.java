package iaik.security.ec.common;

/**
 * The SEC 1 point encodings.
 */
public enum PointEncoders {
  /** 04 || x || y. */
  UNCOMPRESSED(1),
  /** 02 or 03 || x. */
  COMPRESSED(2);

  private final int encoding;

  PointEncoders(final int encoding) {
    this.encoding = encoding;
  }

  /** @return the bit flag of this encoding */
  public int getEncoding() {
    return encoding;
  }

  /** @return the flags of all supported encodings, OR-ed */
  public static Byte getSupportedEncodings() {
    int flags = 0;
    for (final PointEncoders e : values()) {
      flags |= e.encoding;
    }
    return Byte.valueOf((byte) flags);
  }
}
