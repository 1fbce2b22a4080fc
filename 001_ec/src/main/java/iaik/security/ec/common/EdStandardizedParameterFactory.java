package iaik.security.ec.common;

/**
 * The parameters of the Ed-family algorithms Ed25519 and X25519 (OIDs of RFC 8410).
 */
public final class EdStandardizedParameterFactory {

  private static final EdParameterSpec ED25519 = Curve25519.newSpec(true), X25519 = Curve25519.newSpec(false);

  private EdStandardizedParameterFactory() {
  }

  /** @return the parameters of the name or OID ("Ed25519", "X25519"), or {@code null} if unknown */
  public static EdParameterSpec getParametersByName(final String name) {
    switch (name) {
      case "Ed25519":
      case "1.3.101.112":
        return ED25519;
      case "X25519":
      case "1.3.101.110":
        return X25519;
      default:
        return null;
    }
  }
}
