/*
 * Checks that P-256 keys from this provider work with the JDK's SunEC provider. ECDH secrets must
 * match in every combination of providers, and X.509 and PKCS#8 encodings must parse both ways. A
 * public key given in compressed form must survive decoding and re-encoding. A last test checks
 * that an off-curve point and RSA keys are rejected.
 */
package iaik.security.ec.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class ECKeyTest {

  private static final ECParameterSpec P256 = ECStandardizedParameterFactory.getParametersByName("secp256r1");

  private static KeyPair ours() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", ECCelerate.getInstance());
    g.initialize(P256, null);
    return g.generateKeyPair();
  }

  private static KeyPair jdk() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    return g.generateKeyPair();
  }

  /**
   * A null provider name picks this library's provider; any other name is looked up through the
   * JCA.
   */
  private static byte[] agree(String provider, PrivateKey priv, PublicKey pub) throws Exception {
    KeyAgreement ka = (provider == null) ? KeyAgreement.getInstance("ECDH", ECCelerate.getInstance())
        : KeyAgreement.getInstance("ECDH", provider);
    ka.init(priv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }

  @Test
  void ecdhAgreesWithTheJdk() throws Exception {
    KeyPair a = ours();
    KeyPair b = jdk();
    byte[] secret = agree(null, a.getPrivate(), b.getPublic());
    // 32 bytes is the size of a P-256 field element, which is the length of the shared
    // x-coordinate.
    assertEquals(32, secret.length);
    assertArrayEquals(agree("SunEC", b.getPrivate(), a.getPublic()), secret);
    // The same pair agreed in the other direction, once by SunEC and once by this provider, must
    // match the first secret.
    assertArrayEquals(agree(null, b.getPrivate(), a.getPublic()), secret);
  }

  @Test
  void keyEncodingsAgreeWithTheJdk() throws Exception {
    KeyPair a = ours();
    KeyFactory kf = KeyFactory.getInstance("EC", "SunEC");
    ECPoint w = ((ECPublicKey) a.getPublic()).getW();
    // SunEC parses this provider's X.509 public key encoding and must find the same point.
    assertEquals(w, ((java.security.interfaces.ECPublicKey) kf.generatePublic(
        new X509EncodedKeySpec(a.getPublic().getEncoded()))).getW());
    assertEquals(((ECPrivateKey) a.getPrivate()).getS(), ((java.security.interfaces.ECPrivateKey) kf
        .generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()))).getS());

    KeyPair b = jdk();
    // In the reverse direction, this library's key classes parse SunEC's encodings straight from
    // the bytes.
    assertEquals(((java.security.interfaces.ECPublicKey) b.getPublic()).getW(),
        new ECPublicKey(b.getPublic().getEncoded()).getW());
    assertEquals(((java.security.interfaces.ECPrivateKey) b.getPrivate()).getS(),
        new ECPrivateKey(b.getPrivate().getEncoded()).getS());

    EllipticCurve curve = P256.getCurve();
    byte[] compressed = curve.encodePoint(w, PointEncoders.COMPRESSED);
    // One prefix byte plus the 32-byte x-coordinate.
    assertEquals(33, compressed.length);
    assertEquals(w, curve.decodePoint(compressed));
    ASN1Object spki = ((ECPublicKey) a.getPublic()).toASN1Object();
    // Reuses the algorithm identifier of the normal encoding and puts the compressed point in
    // place of the key bits.
    byte[] x509 = new ASN1Object(ASN1Object.SEQUENCE, spki.getComponentAt(0), ASN1Object.bitString(compressed)).encode();
    ECPublicKey kept = new ECPublicKey(x509);
    assertEquals(w, kept.getW());
    // Re-encoding the parsed key must keep the compressed form, whose prefix byte is 2 or 3.
    byte first = ((byte[]) kept.toASN1Object().getComponentAt(1).getValue())[0];
    assertTrue(first == 2 || first == 3);
  }

  @Test
  void errorPaths() throws Exception {
    EllipticCurve curve = P256.getCurve();
    ECPoint g = P256.getGenerator();
    // Adding one to the generator's y moves the point off the curve.
    ECPoint off = new ECPoint(g.getAffineX(), g.getAffineY().add(BigInteger.ONE));
    assertThrows(IllegalArgumentException.class, () -> curve.decodePoint(curve.encodePoint(off, PointEncoders.UNCOMPRESSED)));
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Keys of another algorithm must be refused by the key translation, both public and private.
    assertThrows(java.security.InvalidKeyException.class, () -> ECKeyFactory.translateKey(rsa.getPublic()));
    assertThrows(java.security.InvalidKeyException.class, () -> ECKeyFactory.translateKey(rsa.getPrivate()));
  }
}
