/*
 * Exercises ECCelerateProvider as both TLS peers: each test has a server and a client instance and
 * passes encoded points between them as a handshake would. The tests cover ECDHE on x25519 and
 * secp256r1 with matching secrets, compressed transfer on an explicit binary curve, and ECDSA and
 * Ed25519 signatures. They also cover the curve, point-format and key-length queries, and inputs
 * that must be refused. Offers and format lists are built by small helpers from the registered
 * named curves.
 */
package iaik.security.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ssl.SupportedEllipticCurves.NamedCurve;
import iaik.security.ssl.SupportedPointFormats.ECPointFormat;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ECCelerateProviderTest {

  /**
   * JUnit creates a new test instance per method, so each test starts with fresh providers.
   */
  private final ECCelerateProvider server = new ECCelerateProvider();
  private final ECCelerateProvider client = new ECCelerateProvider();

  /**
   * Finds a registered curve by name; an unknown name fails with NoSuchElementException from get.
   */
  private static NamedCurve curve(String name) {
    return Arrays.stream(SupportedEllipticCurves.getAllRegisteredNamedCurves())
        .filter(c -> c.getName().equals(name)).findFirst().get();
  }

  private static SupportedEllipticCurves offer(NamedCurve... curves) {
    return new SupportedEllipticCurves(curves);
  }

  private static SupportedPointFormats formats(ECPointFormat... formats) {
    return new SupportedPointFormats(formats);
  }

  /**
   * A list offering only uncompressed points, shared by most tests.
   */
  private static final SupportedPointFormats UNCOMPRESSED = formats(SupportedPointFormats.PF_UNCOMPRESSED);

  @ParameterizedTest
  @ValueSource(strings = {"x25519", "secp256r1"})
  void keyExchange(String name) throws Exception {
    // Offering a single curve fixes the server's choice, so the parameter decides which curve is
    // tested.
    SupportedEllipticCurves offered = offer(curve(name));
    KeyPair s = server.generateECKeyPair(offered, UNCOMPRESSED);
    PublicKey sPub = client.decodeECPublicKey(server.encodeECPublicKey(s.getPublic(), UNCOMPRESSED),
        curve(name), UNCOMPRESSED, offered);
    // The client's pair is generated on the curve of the server's decoded public key.
    KeyPair c = client.generateECKeyPair(sPub);
    PublicKey cPub = server.decodeECPublicKey(client.encodeECPublicKey(c.getPublic(), UNCOMPRESSED),
        s.getPrivate(), UNCOMPRESSED);
    KeyAgreement kc = client.getKeyAgreement("ECDH", 1, c.getPrivate(), null, null);
    kc.doPhase(sPub, true);
    KeyAgreement ks = server.getKeyAgreement("ECDH", 1, s.getPrivate(), null, null);
    ks.doPhase(cPub, true);
    // Each side combines its own private key with the other's decoded public key, and both must
    // reach the same secret.
    assertArrayEquals(ks.generateSecret(), kc.generateSecret());
    assertEquals(name, client.getCurveName(sPub));
  }

  @Test
  void explicitBinaryCurveIsSentCompressed() throws Exception {
    // Only the arbitrary explicit binary-curve entry is offered, and the test expects the server
    // to land on sect283k1.
    SupportedEllipticCurves offered = offer(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2);
    SupportedPointFormats compressed = formats(SupportedPointFormats.PF_COMPRESSED_CHAR2);
    KeyPair s = server.generateECKeyPair(offered, compressed);
    assertEquals("sect283k1", server.getCurveName(s.getPublic()));
    byte[] sent = server.encodeECPublicKey(s.getPublic(), compressed);
    // Under SEC 1 a compressed point starts with 2 or 3 and an uncompressed one with 4, so this
    // shows compression was used.
    assertTrue(sent[0] == 2 || sent[0] == 3);
    PublicKey got = client.decodeECPublicKey(sent, curve("sect283k1"), compressed, offered);
    // The decoded point must equal the server's public point W.
    assertEquals(((ECPublicKey) s.getPublic()).getW(), ((ECPublicKey) got).getW());
  }

  @Test
  void signatures() throws Exception {
    // The point-format list may be null when only a key pair is wanted.
    KeyPair ec = server.generateECKeyPair(offer(curve("secp256r1")), null);
    byte[] data = "server key exchange".getBytes();
    Signature signer = server.getSignature("SHA256withECDSA", 1, ec.getPrivate(), null);
    signer.update(data);
    Signature verifier = client.getSignature("SHA256withECDSA", 2, ec.getPublic(), null);
    verifier.update(data);
    assertTrue(verifier.verify(signer.sign()));

    // The Ed25519 pair is generated by algorithm name, not from an offer. The test expects a
    // signature made under the name RawECDSA with it to verify under EdDSA.
    KeyPair ed = server.generateECKeyPair("Ed25519");
    signer = server.getSignature("RawECDSA", 1, ed.getPrivate(), null);
    signer.update(data);
    verifier = client.getSignature("EdDSA", 2, ed.getPublic(), null);
    verifier.update(data);
    assertTrue(verifier.verify(signer.sign()));
  }

  @Test
  void curveAndFormatChecks() throws Exception {
    KeyPair k384 = server.generateECKeyPair(offer(curve("secp384r1")), null);
    KeyPair k256 = server.generateECKeyPair(offer(curve("secp256r1")), null);
    PublicKey pub = k384.getPublic();
    assertEquals("secp384r1", server.getCurveName(pub));
    assertTrue(server.isNamedCurveSupported(curve("secp384r1")));
    assertFalse(server.isNamedCurveSupported(curve("x448")));
    assertTrue(server.checkKeyEllipticCurve(pub, offer(curve("secp384r1"))));
    assertFalse(server.checkKeyEllipticCurve(pub, offer(curve("secp256r1"))));
    // An offer of arbitrary explicit prime curves accepts the secp384r1 key, although that named
    // curve is not listed.
    assertTrue(server.checkKeyEllipticCurve(pub, offer(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME)));

    AbstractECPublicKey key = (AbstractECPublicKey) k256.getPublic();
    // To get a key holding a compressed point, the secp256r1 point is encoded compressed. It is
    // then wrapped, together with the key's own algorithm identifier (component 0 of its ASN.1
    // form), into a new SEQUENCE with a BIT STRING.
    byte[] point = key.getParams().getCurve().encodePoint(key.getW(), iaik.security.ec.common.PointEncoders.COMPRESSED);
    PublicKey compressed = new ECPublicKey(new ASN1Object(ASN1Object.SEQUENCE,
        key.toASN1Object().getComponentAt(0), ASN1Object.bitString(point)).encode());
    // The check follows the encoding inside the key: the compressed key passes only where
    // compressed prime points are offered, and the original key passes with uncompressed only.
    assertTrue(server.checkKeyECPointFormat(compressed, formats(SupportedPointFormats.PF_COMPRESSED_PRIME)));
    assertFalse(server.checkKeyECPointFormat(compressed, UNCOMPRESSED));
    assertTrue(server.checkKeyECPointFormat(key, UNCOMPRESSED));
    assertTrue(server.isPointFormatSupported(SupportedPointFormats.PF_COMPRESSED_CHAR2));

    // Curve comparison ignores the point encoding: the compressed and uncompressed secp256r1 keys
    // match, and the secp384r1 key does not.
    assertTrue(server.checkIfOnSameCurve(compressed, key));
    assertFalse(server.checkIfOnSameCurve(pub, key));
    // EC keys report the curve size, 384, for both public and private key; an RSA key is measured
    // by its 1024-bit modulus.
    assertEquals(384, server.getKeyLength(pub));
    assertEquals(384, server.getKeyLength(k384.getPrivate()));
    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
    rsa.initialize(1024);
    assertEquals(1024, server.getKeyLength(rsa.generateKeyPair().getPublic()));
  }

  @Test
  void errorPaths() throws Exception {
    KeyPair s = server.generateECKeyPair(offer(curve("secp256r1")), null);
    AbstractECPublicKey key = (AbstractECPublicKey) s.getPublic();
    byte[] sent = server.encodeECPublicKey(key, UNCOMPRESSED);
    // The point is valid, but its curve is not in the offer, so decoding must fail.
    assertThrows(Exception.class,
        () -> client.decodeECPublicKey(sent, curve("secp256r1"), UNCOMPRESSED, offer(curve("secp384r1"))));
    byte[] compressed = key.getParams().getCurve().encodePoint(key.getW(), iaik.security.ec.common.PointEncoders.COMPRESSED);
    // A compressed point must be refused when only the uncompressed format is allowed.
    assertThrows(Exception.class,
        () -> client.decodeECPublicKey(compressed, curve("secp256r1"), UNCOMPRESSED, offer(curve("secp256r1"))));
    // x448 is reported unsupported above, so generating from an offer of only x448 must fail.
    assertThrows(Exception.class, () -> server.generateECKeyPair(offer(curve("x448")), null));
  }
}
