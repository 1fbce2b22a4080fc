/*
 * Stand-in for the TLS library's supported_groups extension class, which cannot be had here:
 * written for this project, with only the members its elliptic-curve plug-in calls.
 */
package iaik.security.ssl;

import java.util.Arrays;

/**
 * The elliptic curves a TLS peer offers (RFC 8422).
 */
public class SupportedEllipticCurves {

  /** A curve of RFC 8422, by its id and name. */
  public static class NamedCurve {

    private final int id;
    private final String name;

    NamedCurve(int id, String name) {
      this.id = id;
      this.name = name;
    }

    /** @return the name */
    public String getName() {
      return name;
    }

    /** @return the id */
    public int getID() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      return (o instanceof NamedCurve) && ((NamedCurve) o).id == id;
    }

    @Override
    public int hashCode() {
      return id;
    }

    @Override
    public String toString() {
      return name + " (" + id + ")";
    }
  }

  /** Any explicit curve over a prime field. */
  public static final NamedCurve NC_ARBITRARY_EXPLICIT_PRIME = new NamedCurve(0xFF01, "arbitrary_explicit_prime_curves");

  /** Any explicit curve over a binary field. */
  public static final NamedCurve NC_ARBITRARY_EXPLICIT_CHAR2 = new NamedCurve(0xFF02, "arbitrary_explicit_char2_curves");

  /** The named curves of RFC 8422, RFC 7027 and RFC 8446, their ids counting from 1. */
  private static final NamedCurve[] NAMED_CURVES;

  static {
    String[] names = ("sect163k1 sect163r1 sect163r2 sect193r1 sect193r2 sect233k1 sect233r1 sect239k1 "
        + "sect283k1 sect283r1 sect409k1 sect409r1 sect571k1 sect571r1 secp160k1 secp160r1 secp160r2 "
        + "secp192k1 secp192r1 secp224k1 secp224r1 secp256k1 secp256r1 secp384r1 secp521r1 "
        + "brainpoolP256r1 brainpoolP384r1 brainpoolP512r1 x25519 x448").split(" ");
    NAMED_CURVES = new NamedCurve[names.length];
    for (int i = 0; i < names.length; i++) {
      NAMED_CURVES[i] = new NamedCurve(i + 1, names[i]);
    }
  }

  private final NamedCurve[] curves;

  /** Creates the list of curves a peer offers, in its order of preference. */
  public SupportedEllipticCurves(NamedCurve[] curves) {
    this.curves = curves.clone();
  }

  /** @return all named curves */
  public static NamedCurve[] getAllRegisteredNamedCurves() {
    return NAMED_CURVES.clone();
  }

  /** @return the offered curve of the given id, or null */
  public NamedCurve getCurve(int id) {
    return Arrays.stream(curves).filter(c -> c.getID() == id).findFirst().orElse(null);
  }

  /** @return the offered curves */
  public NamedCurve[] getEllipticCurveList() {
    return curves.clone();
  }
}
