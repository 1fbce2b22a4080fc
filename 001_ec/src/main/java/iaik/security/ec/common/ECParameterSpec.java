package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * Elliptic curve domain parameters with the object identifier of their named curve. Parameters are
 * equal when their values are.
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

  /** The object identifier, or {@code null}. */
  private final String oid;

  /**
   * Creates the parameters.
   *
   * @param curve     the curve
   * @param generator the generator
   * @param order     the order of the generator
   * @param cofactor  the cofactor
   * @param oid       the object identifier of the named curve, or {@code null}
   */
  public ECParameterSpec(final EllipticCurve curve, final ECPoint generator, final BigInteger order,
      final int cofactor, final String oid) {
    super(curve, generator, order, cofactor);
    this.oid = oid;
    curve.getIAIKCurve().setOrder(order);
  }

  /** @return the parameters of the same values as the given ones, of this very class */
  public static ECParameterSpec getParameterSpec(final java.security.spec.ECParameterSpec params) {
    if (params.getClass() == ECParameterSpec.class) {
      return (ECParameterSpec) params;
    }
    final String oid = (params instanceof ECParameterSpec) ? ((ECParameterSpec) params).getOID()
        : ECStandardizedParameterFactory.getOID(params);
    return new ECParameterSpec(EllipticCurve.getCurve(params.getCurve()), params.getGenerator(),
        params.getOrder(), params.getCofactor(), oid);
  }

  @Override
  public EllipticCurve getCurve() {
    return (EllipticCurve) super.getCurve();
  }

  /** @return the object identifier of the named curve, or {@code null} */
  public String getOID() {
    return oid;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof ECParameterSpec)) {
      return false;
    }
    final ECParameterSpec p = (ECParameterSpec) o;
    return getCurve().equals(p.getCurve()) && getGenerator().equals(p.getGenerator())
        && getOrder().equals(p.getOrder()) && getCofactor() == p.getCofactor();
  }

  @Override
  public int hashCode() {
    return getCurve().hashCode() ^ getGenerator().hashCode() ^ getOrder().hashCode();
  }
}
