package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Translates Ed25519 and X25519 keys of other providers (such as the JDK's EdEC and XEC keys) into
 * keys of this library through their RFC 8410 encodings.
 */
public final class EdKeyFactory {

  private EdKeyFactory() {
  }

  /**
   * @return the key itself if it is one of this library, else the key of the same encoding
   * @throws InvalidKeyException if the key is no Ed25519 or X25519 public key
   */
  public static EdPublicKey translateKey(final PublicKey key) throws InvalidKeyException {
    return (key instanceof EdPublicKey) ? (EdPublicKey) key : new EdPublicKey(key.getEncoded());
  }

  /**
   * @return the key itself if it is one of this library, else the key of the same encoding
   * @throws InvalidKeyException if the key is no Ed25519 or X25519 private key
   */
  public static EdPrivateKey translateKey(final PrivateKey key) throws InvalidKeyException {
    return (key instanceof EdPrivateKey) ? (EdPrivateKey) key : new EdPrivateKey(key.getEncoded());
  }
}
