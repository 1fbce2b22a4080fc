package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * A private key of an elliptic curve over a prime or binary field.
 */
public class ECPrivateKey extends AbstractECPrivateKey {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the key of the given private value.
   *
   * @param params the domain parameters
   * @param s      the private value
   */
  public ECPrivateKey(final ECParameterSpec params, final BigInteger s) {
    this.params = params;
    this.s = s;
  }

  /**
   * Creates the key of the given PKCS#8 encoding (with an RFC 5915 ECPrivateKey inside).
   *
   * @param pkcs8 the encoded PrivateKeyInfo
   * @throws InvalidKeyException if the encoding is no EC private key of a known curve
   */
  public ECPrivateKey(final byte[] pkcs8) throws InvalidKeyException {
    try {
      final ASN1Object info = ASN1Object.decode(pkcs8);
      final ASN1Object algId = info.getComponentAt(1);
      if (!AbstractECPublicKey.EC_OID.equals(algId.getComponentAt(0).getValue())) {
        throw new InvalidKeyException("Not an EC key");
      }
      params = ECStandardizedParameterFactory.getParametersByName((String) algId.getComponentAt(1).getValue());
      if (params == null) {
        throw new InvalidKeyException("Unknown curve");
      }
      final ASN1Object ecKey = ASN1Object.decode((byte[]) info.getComponentAt(2).getValue());
      s = new BigInteger(1, (byte[]) ecKey.getComponentAt(1).getValue());
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid EC private key encoding", e);
    }
  }

  @Override
  public String getAlgorithm() {
    return "EC";
  }

  @Override
  byte[] encodePrivateKey() {
    final int len = (params.getOrder().bitLength() + 7) >>> 3;
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.integer(BigInteger.ONE),
        new ASN1Object(ASN1Object.OCTET_STRING, Util.toByteArray(s, len))).encode();
  }
}
