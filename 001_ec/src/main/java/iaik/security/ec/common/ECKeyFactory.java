package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Translates EC keys of other providers into keys of this library.
 */
public final class ECKeyFactory {

  private ECKeyFactory() {
  }

  /**
   * @return the key itself if it is one of this library, else the key of the same values
   * @throws InvalidKeyException if the key is no EC public key
   */
  public static AbstractECPublicKey translateKey(final PublicKey key) throws InvalidKeyException {
    if (key instanceof AbstractECPublicKey) {
      return (AbstractECPublicKey) key;
    }
    if (key instanceof java.security.interfaces.ECPublicKey) {
      final java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) key;
      return new ECPublicKey(ECParameterSpec.getParameterSpec(k.getParams()), k.getW());
    }
    throw new InvalidKeyException("Not an EC public key: " + key.getAlgorithm());
  }

  /**
   * @return the key itself if it is one of this library, else the key of the same values
   * @throws InvalidKeyException if the key is no EC private key
   */
  public static AbstractECPrivateKey translateKey(final PrivateKey key) throws InvalidKeyException {
    if (key instanceof AbstractECPrivateKey) {
      return (AbstractECPrivateKey) key;
    }
    if (key instanceof java.security.interfaces.ECPrivateKey) {
      final java.security.interfaces.ECPrivateKey k = (java.security.interfaces.ECPrivateKey) key;
      return new ECPrivateKey(ECParameterSpec.getParameterSpec(k.getParams()), k.getS());
    }
    throw new InvalidKeyException("Not an EC private key: " + key.getAlgorithm());
  }
}
