package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * A public key of an elliptic curve over a prime or binary field.
 */
public class ECPublicKey extends AbstractECPublicKey {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the key of the given point, encoded uncompressed.
   *
   * @param params the domain parameters
   * @param w      the public point
   */
  public ECPublicKey(final ECParameterSpec params, final ECPoint w) {
    this.params = params;
    this.w = w;
    this.encodedPoint = params.getCurve().encodePoint(w, PointEncoders.UNCOMPRESSED);
  }

  /**
   * Creates the key of the given X.509 encoding; the point keeps its encoding.
   *
   * @param x509 the encoded SubjectPublicKeyInfo
   * @throws InvalidKeyException if the encoding is no EC public key of a known curve
   */
  public ECPublicKey(final byte[] x509) throws InvalidKeyException {
    try {
      final ASN1Object spki = ASN1Object.decode(x509);
      final ASN1Object algId = spki.getComponentAt(0);
      if (!EC_OID.equals(algId.getComponentAt(0).getValue())) {
        throw new InvalidKeyException("Not an EC key");
      }
      params = ECStandardizedParameterFactory.getParametersByName((String) algId.getComponentAt(1).getValue());
      encodedPoint = (byte[]) spki.getComponentAt(1).getValue();
      w = params.getCurve().decodePoint(encodedPoint);
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid EC public key encoding", e);
    }
  }

  @Override
  public String getAlgorithm() {
    return "EC";
  }
}
