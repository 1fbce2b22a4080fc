package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Arrays;

/**
 * An Ed25519 or X25519 private key of 32 bytes, encoded as RFC 8410 defines it.
 */
public class EdPrivateKey extends AbstractECPrivateKey {

  private static final long serialVersionUID = 1L;

  // the 32 key bytes (seed of Ed25519, scalar of X25519); SHA-512 of the seed (Ed25519) or the key (X25519)
  private byte[] key, expandedKey;

  private transient EdPublicKey publicKey;

  /** Creates the key of the given parameters and 32 key bytes. */
  public EdPrivateKey(final EdParameterSpec params, final byte[] key) {
    init(params, key);
  }

  /**
   * Creates the key of the given PKCS#8 PrivateKeyInfo.
   *
   * @throws InvalidKeyException if the encoding is no Ed25519 or X25519 private key
   */
  public EdPrivateKey(final byte[] pkcs8) throws InvalidKeyException {
    try {
      final ASN1Object info = ASN1Object.decode(pkcs8);
      init(EdStandardizedParameterFactory.getParametersByName((String) info.getComponentAt(1).getComponentAt(0)
          .getValue()), (byte[]) ASN1Object.decode((byte[]) info.getComponentAt(2).getValue()).getValue());
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid Ed private key encoding", e);
    }
  }

  private void init(final EdParameterSpec params, final byte[] key) {
    this.params = params;
    this.key = key.clone();
    try {
      expandedKey = params.getAlgorithmName().startsWith("Ed") ? MessageDigest.getInstance("SHA-512").digest(key)
          : key.clone();
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
    // clamping of RFC 8032 and of RFC 7748's decodeScalar25519
    final byte[] a = Arrays.copyOf(expandedKey, 32);
    a[0] &= (byte) 0xF8;
    a[31] = (byte) (a[31] & 0x7F | 0x40);
    s = Util.bytesInLEToInt(a);
  }

  @Override
  public EdParameterSpec getParams() {
    return (EdParameterSpec) params;
  }

  @Override
  public String getAlgorithm() {
    return "EdDSA";
  }

  /** @return SHA-512 of the key bytes for Ed25519, the key bytes for X25519 */
  public byte[] getExpandedKey() {
    return expandedKey.clone();
  }

  /** @return the public key, the clamped scalar times the generator */
  public synchronized EdPublicKey getPublicKey() {
    if (publicKey == null) {
      publicKey = new EdPublicKey(getParams(),
          Util.multiply(params.getCurve().getIAIKCurve().newPoint(params.getGenerator()), s).toECPoint());
    }
    return publicKey;
  }

  @Override
  ASN1Object getAlgorithmID() {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.objectId(params.getOID()));
  }

  @Override
  byte[] encodePrivateKey() {
    return new ASN1Object(ASN1Object.OCTET_STRING, key).encode();
  }
}
