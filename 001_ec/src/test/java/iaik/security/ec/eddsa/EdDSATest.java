/*
 * Compares this provider's Ed25519 and X25519 with SunEC and checks a signature made with a
 * context. Ed25519 signing uses no random nonce, so both providers must give byte-equal signatures
 * over the same key and message. Public keys move between providers through their X.509 encodings.
 * For X25519, all four combinations of provider and key pair must yield one secret. The error test
 * covers a tampered signature, a signature of the wrong length and an uninitialized SPI.
 */
package iaik.security.ec.eddsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EdStandardizedParameterFactory;
import iaik.security.ec.provider.ECCelerate;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class EdDSATest {

  /**
   * SunEC is looked up among the installed providers, while this library's provider comes from its
   * single instance.
   */
  private static final Provider OURS = ECCelerate.getInstance(), JDK = Security.getProvider("SunEC");

  private static final byte[] MSG = "message".getBytes(StandardCharsets.US_ASCII);

  private static byte[] sign(Provider p, PrivateKey key, byte[] msg) throws Exception {
    Signature s = Signature.getInstance("Ed25519", p);
    s.initSign(key);
    s.update(msg);
    return s.sign();
  }

  private static boolean verify(Provider p, PublicKey key, byte[] msg, byte[] sig) throws Exception {
    Signature s = Signature.getInstance("Ed25519", p);
    s.initVerify(key);
    s.update(msg);
    return s.verify(sig);
  }

  private static byte[] agree(Provider p, PrivateKey priv, PublicKey pub) throws Exception {
    // This provider registers the agreement as X25519, while SunEC registers it as XDH.
    KeyAgreement ka = KeyAgreement.getInstance(p == OURS ? "X25519" : "XDH", p);
    ka.init(priv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }

  @Test
  void ed25519AgreesWithTheJdk() throws Exception {
    KeyPair jdk = KeyPairGenerator.getInstance("Ed25519", JDK).generateKeyPair();
    byte[] jdkSig = sign(JDK, jdk.getPrivate(), MSG);
    // From the same private key, this provider must produce the JDK's signature byte for byte.
    assertArrayEquals(jdkSig, sign(OURS, jdk.getPrivate(), MSG));
    assertTrue(verify(OURS, jdk.getPublic(), MSG, jdkSig));

    KeyPair ours = KeyPairGenerator.getInstance("Ed25519", OURS).generateKeyPair();
    // SunEC rebuilds the public key from this provider's X.509 encoding and then verifies a
    // signature made here.
    PublicKey converted = KeyFactory.getInstance("Ed25519", JDK)
        .generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded()));
    assertTrue(verify(JDK, converted, MSG, sign(OURS, ours.getPrivate(), MSG)));
  }

  @Test
  void ed25519ctxVectorOfRfc8032() throws Exception {
    HexFormat hex = HexFormat.of();
    EdParameterSpec params = EdStandardizedParameterFactory.getParametersByName("Ed25519");
    EdPrivateKey priv = new EdPrivateKey(params,
        hex.parseHex("0305334e381af78f141cb666f6199f57bc3495335a256a95bd2a55bf546663f6"));
    byte[] pub = hex.parseHex("dfc9425e4f968f7f0c29f0259cf5f9aed6851c2bb4ad8bfb860cfee0ab248292");
    byte[] msg = hex.parseHex("f726936d19c800494e3fdaff20b276a8");
    byte[] expected = hex.parseHex("55a4cc2f70a54e04288c5f4cd1e45a7bb520b36292911876cada7323198dd87a"
        + "8b36950b95130022907a7fb7c4e9b2d5f6cca685a587b4b21f4b888e4e7edb0d");
    // The public key derived from the private key must equal the given one.
    assertArrayEquals(pub, priv.getPublicKey().getWBytes());
    // Setting this context makes the signature below the context variant rather than plain
    // Ed25519.
    EdDSAContext ctx = new EdDSAContext("foo".getBytes(StandardCharsets.US_ASCII));

    Signature s = Signature.getInstance("Ed25519", OURS);
    // The context is set before initSign, and the same object, with the context still set, later
    // verifies the expected signature.
    s.setParameter(ctx);
    s.initSign(priv);
    s.update(msg);
    assertArrayEquals(expected, s.sign());
    s.initVerify(new EdPublicKey(params, pub));
    s.update(msg);
    assertTrue(s.verify(expected));
  }

  @Test
  void x25519AgreesWithTheJdk() throws Exception {
    KeyPair a = KeyPairGenerator.getInstance("X25519", OURS).generateKeyPair();
    KeyPair b = KeyPairGenerator.getInstance("X25519", JDK).generateKeyPair();
    // SunEC's XDH key factory converts this provider's X25519 keys from their X.509 and PKCS#8
    // encodings.
    KeyFactory kf = KeyFactory.getInstance("XDH", JDK);
    PublicKey aPub = kf.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded()));
    PrivateKey aPriv = kf.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
    // The JDK private key b with this provider's public key a; the three lines below combine the
    // same two key pairs in the other ways.
    byte[] secret = agree(JDK, b.getPrivate(), aPub);
    assertArrayEquals(secret, agree(OURS, a.getPrivate(), b.getPublic()));
    assertArrayEquals(secret, agree(OURS, b.getPrivate(), a.getPublic()));
    assertArrayEquals(secret, agree(JDK, aPriv, b.getPublic()));
  }

  @Test
  void errorPaths() throws Exception {
    KeyPair kp = KeyPairGenerator.getInstance("Ed25519", OURS).generateKeyPair();
    byte[] sig = sign(OURS, kp.getPrivate(), MSG);
    // Byte 40 lies in S, the second 32-byte half of the 64-byte signature, and the changed
    // signature must yield false, not an exception.
    sig[40] ^= 1;
    assertFalse(verify(OURS, kp.getPublic(), MSG, sig));
    // A signature one byte short of 64 is rejected with an exception instead of false.
    assertThrows(SignatureException.class, () -> verify(OURS, kp.getPublic(), MSG, new byte[63]));
    // the JCA Signature itself answers an uninitialized sign() with a SignatureException
    assertThrows(IllegalStateException.class, () -> new Ed25519Signature().engineSign());
  }
}
