/*
 * Runs each step and prints its result. It builds both add-ons by class name, reporting each one's
 * version string or the cause of its refusal. It then plays both sides of an ECDHE exchange with
 * two ECCelerateProvider instances: the server picks a curve from the client's offer and signs its
 * point with a separate secp256r1 key, and the client verifies that signature and answers on the
 * same curve. Both sides then derive the secret. Finally it signs and verifies through the
 * ECCelerate JCA provider and checks bilinearity of the BN254 pairing.
 */
package iaik.security.ssl;

import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.math.curve.ECPoint;
import iaik.security.ec.math.curve.Pairing;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.ssl.SupportedEllipticCurves.NamedCurve;
import iaik.security.ssl.SupportedPointFormats.ECPointFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * The example: does the part of each host that is missing here (the JCE provider library that loads
 * the add-ons, the TLS library that drives the plug-in) and prints what the code computes.
 */
public final class Example {

  private Example() {
  }

  /** Runs the example. */
  public static void main(String[] args) throws Exception {
    // the hosts load their add-ons by class name
    for (String name : new String[] {"iaik.security.ec.provider.ECCelerateAddon", "iaik.security.provider.NativeAESAddon"}) {
      // Only a failure inside the constructor is caught and printed; a missing class or
      // constructor ends main with the exception.
      try {
        Constructor<?> c = Class.forName(name).getDeclaredConstructor();
        c.setAccessible(true);
        System.out.println(name + " reports " + c.newInstance());
      } catch (InvocationTargetException e) {
        System.out.println(name + " refused: " + e.getCause());
      }
    }

    // the TLS library's part of one ECDHE exchange
    ECCelerateProvider server = new ECCelerateProvider();
    ECCelerateProvider client = new ECCelerateProvider();
    NamedCurve[] all = SupportedEllipticCurves.getAllRegisteredNamedCurves();
    // the client offers x25519 (id 29) and secp256r1 (id 23)
    SupportedEllipticCurves offer = new SupportedEllipticCurves(new NamedCurve[] {all[28], all[22]});
    SupportedPointFormats formats = new SupportedPointFormats(new ECPointFormat[] {SupportedPointFormats.PF_UNCOMPRESSED});
    KeyPair serverKeys = server.generateECKeyPair(offer, formats);
    // The server learns from its own public key which offered curve it generated on; the client
    // needs this curve to decode the point.
    NamedCurve chosen = server.getCurve(serverKeys.getPublic());
    byte[] serverPoint = server.encodeECPublicKey(serverKeys.getPublic(), formats);
    // The signing key is a second pair, restricted to secp256r1, independent of the ephemeral key
    // whose point it signs.
    KeyPair signingKeys = server.generateECKeyPair(new SupportedEllipticCurves(new NamedCurve[] {all[22]}), formats);
    // Mode 1 asks for an engine set up to sign; the client's call passes 2 for verifying. The
    // random is null in both.
    Signature signer = server.getSignature("SHA256withECDSA", 1, signingKeys.getPrivate(), null);
    signer.update(serverPoint);
    byte[] signature = signer.sign();

    PublicKey serverPublic = client.decodeECPublicKey(serverPoint, chosen, formats, offer);
    Signature verifier = client.getSignature("SHA256withECDSA", 2, signingKeys.getPublic(), null);
    verifier.update(serverPoint);
    boolean verified = verifier.verify(signature);
    KeyPair clientKeys = client.generateECKeyPair(serverPublic);
    // The server decodes the client's point given its own private key, instead of the chosen curve
    // and offer the client needed.
    PublicKey clientPublic = server.decodeECPublicKey(client.encodeECPublicKey(clientKeys.getPublic(), formats),
        serverKeys.getPrivate(), formats);
    byte[] clientSecret = agree(client, clientKeys.getPrivate(), serverPublic);
    byte[] serverSecret = agree(server, serverKeys.getPrivate(), clientPublic);
    System.out.println("ECDHE on " + chosen.getName() + ": server signature verified " + verified
        + ", secrets agree " + Arrays.equals(clientSecret, serverSecret));

    // signatures through the ECCelerate provider
    sign("SHA256withECDSA", "EC", ECStandardizedParameterFactory.getParametersByName("secp256r1"));
    sign("Ed25519", "Ed25519", null);

    // one pairing equation: e(aP, Q) = e(P, aQ)
    Pairing e = Pairing.getInstance("BN254");
    // A random scalar below 2^64; e(aP, Q) and e(P, aQ) must agree for any such a.
    BigInteger a = new BigInteger(64, new SecureRandom());
    ECPoint p = e.firstGroup.getGenerator();
    ECPoint q = e.secondGroup.getGenerator();
    // Clones are multiplied, so whatever multiplyPoint does to its receiver, p and q stay the
    // generators used in the other pairing.
    boolean bilinear = e.pair(p.clone().multiplyPoint(a), q).equals(e.pair(p, q.clone().multiplyPoint(a)));
    System.out.println("Pairing BN254: e(aP, Q) = e(P, aQ) " + bilinear);
  }

  /**
   * Mode 1 initializes with the own private key; a single doPhase with the peer key as the last
   * phase completes two-party ECDH.
   */
  private static byte[] agree(ECCelerateProvider provider, Key privateKey, PublicKey peer) throws Exception {
    KeyAgreement ka = provider.getKeyAgreement("ECDH", 1, privateKey, null, null);
    ka.doPhase(peer, true);
    return ka.generateSecret();
  }

  /**
   * Goes straight to the ECCelerate JCA provider, not through ECCelerateProvider. params is
   * applied only when given, as for EC on secp256r1; Ed25519 passes none.
   */
  private static void sign(String algorithm, String keyAlgorithm, AlgorithmParameterSpec params) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlgorithm, ECCelerate.getInstance());
    if (params != null) {
      g.initialize(params);
    }
    KeyPair keys = g.generateKeyPair();
    byte[] data = "message".getBytes();
    Signature s = Signature.getInstance(algorithm, ECCelerate.getInstance());
    s.initSign(keys.getPrivate());
    s.update(data);
    byte[] signature = s.sign();
    // The same engine is switched to verifying and must be fed the same data again before verify.
    s.initVerify(keys.getPublic());
    s.update(data);
    System.out.println(algorithm + ": " + signature.length + "-byte signature verified " + s.verify(signature));
  }
}
