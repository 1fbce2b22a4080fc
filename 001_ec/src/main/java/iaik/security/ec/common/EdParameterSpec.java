package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * The parameters of an Ed-family algorithm (Ed25519, X25519) on its curve in short Weierstrass form.
 */
public class EdParameterSpec extends ECParameterSpec {

  private final String name;

  EdParameterSpec(final EllipticCurve curve, final ECPoint generator, final BigInteger order, final int cofactor,
      final String oid, final String name) {
    super(curve, generator, order, cofactor, oid);
    this.name = name;
  }

  /** @return the algorithm name, "Ed25519" or "X25519" */
  public String getAlgorithmName() {
    return name;
  }

  /** @return the key size in bits, the bit length of the encoded points and keys */
  public int getKeySize() {
    return getCurve().getFieldByteLength() << 3;
  }
}
