package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * An Ed25519 or X25519 public key, encoded as RFC 8410 defines it.
 */
public class EdPublicKey extends AbstractECPublicKey {

  private static final long serialVersionUID = 1L;

  /** Creates the key of the given point. */
  public EdPublicKey(final EdParameterSpec params, final ECPoint w) {
    this.params = params;
    this.w = w;
    this.encodedPoint = params.getCurve().encodePoint(w);
  }

  /**
   * Creates the key of the given encoded point, which it keeps.
   *
   * @throws IllegalArgumentException if the bytes are no encoding of a point of the curve
   */
  public EdPublicKey(final EdParameterSpec params, final byte[] encodedPoint) {
    this.params = params;
    this.w = params.getCurve().decodePoint(encodedPoint, encodedPoint.length);
    this.encodedPoint = encodedPoint.clone();
  }

  /**
   * Creates the key of the given X.509 SubjectPublicKeyInfo.
   *
   * @throws InvalidKeyException if the encoding is no Ed25519 or X25519 public key
   */
  public EdPublicKey(final byte[] x509) throws InvalidKeyException {
    try {
      final ASN1Object spki = ASN1Object.decode(x509);
      params = EdStandardizedParameterFactory.getParametersByName(
          (String) spki.getComponentAt(0).getComponentAt(0).getValue());
      encodedPoint = (byte[]) spki.getComponentAt(1).getValue();
      w = params.getCurve().decodePoint(encodedPoint, encodedPoint.length);
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid Ed public key encoding", e);
    }
  }

  @Override
  public EdParameterSpec getParams() {
    return (EdParameterSpec) params;
  }

  @Override
  public String getAlgorithm() {
    return "EdDSA";
  }

  /** @return the encoded point */
  public byte[] getWBytes() {
    return encodedPoint.clone();
  }

  @Override
  ASN1Object getAlgorithmID() {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.objectId(params.getOID()));
  }
}
