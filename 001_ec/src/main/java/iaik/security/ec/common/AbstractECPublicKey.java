package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.security.spec.ECPoint;

/**
 * Base of the public keys of this library, encoded as X.509 SubjectPublicKeyInfo.
 */
public abstract class AbstractECPublicKey implements java.security.interfaces.ECPublicKey {

  private static final long serialVersionUID = 1L;

  /** The object identifier of EC public keys. */
  static final String EC_OID = "1.2.840.10045.2.1";

  /** The domain parameters. */
  transient ECParameterSpec params;

  /** The public point. */
  ECPoint w;

  /** The encoding of the public point. */
  byte[] encodedPoint;

  @Override
  public ECParameterSpec getParams() {
    return params;
  }

  @Override
  public ECPoint getW() {
    return w;
  }

  /** @return whether the point is a point of the curve */
  public boolean isValid() {
    return params.getCurve().containsPoint(w);
  }

  /** @return the key length in bits, the bit length of the group order */
  public int getKeyLength() {
    return params.getOrder().bitLength();
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  @Override
  public byte[] getEncoded() {
    return toASN1Object().encode();
  }

  /** @return the SubjectPublicKeyInfo of this key; its component 1 holds the encoded point */
  public ASN1Object toASN1Object() {
    return new ASN1Object(ASN1Object.SEQUENCE, getAlgorithmID(), ASN1Object.bitString(encodedPoint));
  }

  /** @return the AlgorithmIdentifier of this key */
  ASN1Object getAlgorithmID() {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.objectId(EC_OID), ASN1Object.objectId(params.getOID()));
  }
}
