/*
 * Stand-in for the TLS library's ec_point_formats extension class, which cannot be had here:
 * written for this project, with only the members its elliptic-curve plug-in calls.
 */
package iaik.security.ssl;

import java.util.Arrays;

/**
 * The point formats a TLS peer offers (RFC 8422).
 */
public class SupportedPointFormats {

  /** A point format, by its id. */
  public static class ECPointFormat implements Cloneable {

    private final int id;

    ECPointFormat(int id) {
      this.id = id;
    }

    /** @return the id */
    public int getID() {
      return id;
    }

    @Override
    public Object clone() {
      return new ECPointFormat(id);
    }

    @Override
    public boolean equals(Object o) {
      return (o instanceof ECPointFormat) && ((ECPointFormat) o).id == id;
    }

    @Override
    public int hashCode() {
      return id;
    }
  }

  /** Uncompressed points. */
  public static final ECPointFormat PF_UNCOMPRESSED = new ECPointFormat(0);

  /** Compressed points on prime curves. */
  public static final ECPointFormat PF_COMPRESSED_PRIME = new ECPointFormat(1);

  /** Compressed points on binary curves. */
  public static final ECPointFormat PF_COMPRESSED_CHAR2 = new ECPointFormat(2);

  private final ECPointFormat[] formats;

  /** Creates the list of formats a peer offers, in its order of preference. */
  public SupportedPointFormats(ECPointFormat[] formats) {
    this.formats = formats.clone();
  }

  /** @return the offered format of the given id, or null */
  public ECPointFormat getPointFormat(int id) {
    return Arrays.stream(formats).filter(f -> f.getID() == id).findFirst().orElse(null);
  }

  /** @return the offered formats */
  public ECPointFormat[] getPointFormatList() {
    return formats.clone();
  }
}
