package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * Base of the private keys of this library, encoded as PKCS#8 PrivateKeyInfo.
 */
public abstract class AbstractECPrivateKey implements java.security.interfaces.ECPrivateKey {

  private static final long serialVersionUID = 1L;

  /** The domain parameters. */
  transient ECParameterSpec params;

  /** The private value. */
  BigInteger s;

  @Override
  public ECParameterSpec getParams() {
    return params;
  }

  @Override
  public BigInteger getS() {
    return s;
  }

  /** @return the key length in bits, the bit length of the group order */
  public int getKeyLength() {
    return params.getOrder().bitLength();
  }

  @Override
  public String getFormat() {
    return "PKCS#8";
  }

  @Override
  public byte[] getEncoded() {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.integer(BigInteger.ZERO), getAlgorithmID(),
        new ASN1Object(ASN1Object.OCTET_STRING, encodePrivateKey())).encode();
  }

  /** @return the AlgorithmIdentifier of this key */
  ASN1Object getAlgorithmID() {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.objectId(AbstractECPublicKey.EC_OID),
        ASN1Object.objectId(params.getOID()));
  }

  /** @return the content of the PrivateKeyInfo's privateKey field */
  abstract byte[] encodePrivateKey();
}
