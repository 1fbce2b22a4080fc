/*
 * Stand-in for the TLS library's crypto provider base class, which cannot be had here: written for
 * this project, with only the members its elliptic-curve plug-in calls; it hands on to the JDK.
 */
package iaik.security.ssl;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHKey;

/**
 * Gives the TLS library its cryptographic engines, here those of the installed JCA providers.
 */
public class IaikProvider {

  /** Creates the provider. */
  public IaikProvider() {
  }

  /**
   * @param mode 1 to initialize for signing, 2 for verifying, else not initialized
   * @return the signature engine of the given algorithm
   */
  protected Signature getSignature(String algorithm, int mode, Key key, SecureRandom random) throws Exception {
    Signature signature = Signature.getInstance(algorithm);
    if (mode == 1) {
      if (random == null) {
        signature.initSign((PrivateKey) key);
      } else {
        signature.initSign((PrivateKey) key, random);
      }
    } else if (mode == 2) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * @param mode 0 to leave the engine uninitialized
   * @return the key agreement engine of the given algorithm
   */
  public KeyAgreement getKeyAgreement(String algorithm, int mode, Key key, AlgorithmParameterSpec spec,
      SecureRandom random) throws Exception {
    KeyAgreement keyAgreement = KeyAgreement.getInstance(algorithm);
    if (mode != 0) {
      if (spec == null) {
        keyAgreement.init(key, random);
      } else {
        keyAgreement.init(key, spec, random);
      }
    }
    return keyAgreement;
  }

  /** @return the length in bits of an RSA, DSA or DH key, else -1 */
  public int getKeyLength(PublicKey key) {
    return keyLength(key);
  }

  /** @return the length in bits of an RSA, DSA or DH key, else -1 */
  public int getKeyLength(PrivateKey key) {
    return keyLength(key);
  }

  private static int keyLength(Key key) {
    if (key instanceof RSAKey) {
      return ((RSAKey) key).getModulus().bitLength();
    }
    if (key instanceof DSAKey) {
      return ((DSAKey) key).getParams().getP().bitLength();
    }
    if (key instanceof DHKey) {
      return ((DHKey) key).getParams().getP().bitLength();
    }
    return -1;
  }

  /** @return the key pair generator of the given algorithm */
  protected KeyPairGenerator getKeyPairGenerator(String algorithm) throws Exception {
    return KeyPairGenerator.getInstance(algorithm);
  }
}
