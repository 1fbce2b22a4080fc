package iaik.security.ec.common;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;

/**
 * The standardized curves, taken from the JDK's table of named curves.
 */
public final class ECStandardizedParameterFactory {

  private ECStandardizedParameterFactory() {
  }

  /**
   * Returns the parameters of the named curve.
   *
   * @param name the name (such as "secp256r1") or object identifier of the curve
   * @return the parameters, or {@code null} if the curve is not known
   */
  public static ECParameterSpec getParametersByName(final String name) {
    try {
      final AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
      ap.init(new ECGenParameterSpec(name));
      final java.security.spec.ECParameterSpec p = ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
      return new ECParameterSpec(EllipticCurve.getCurve(p.getCurve()), p.getGenerator(), p.getOrder(),
          p.getCofactor(), ap.getParameterSpec(ECGenParameterSpec.class).getName());
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  /** @return the object identifier of the named curve of the given parameters, or {@code null} */
  static String getOID(final java.security.spec.ECParameterSpec params) {
    try {
      final AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
      ap.init(params);
      return ap.getParameterSpec(ECGenParameterSpec.class).getName();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}
