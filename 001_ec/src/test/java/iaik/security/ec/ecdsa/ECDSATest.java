/*
 * Tests this provider's ECDSA signatures. It cross-checks with SunEC on P-256 and P-384, and it
 * reproduces a known deterministic signature both through SHA256withECDSA and through RawECDSA fed
 * with a precomputed digest. It also exercises the switch that enforces NIST SP 800-57
 * recommendations and checks how uninitialized use and malformed signatures are handled. The
 * switch is global state, so its test restores the earlier value in a finally block.
 */
package iaik.security.ec.ecdsa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ECDSATest {

    private static final byte[] DATA = "message".getBytes(UTF_8);

    private static KeyPair ours(String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", ECCelerate.getInstance());
        g.initialize(ECStandardizedParameterFactory.getParametersByName(curve), null);
        return g.generateKeyPair();
    }

    private static Signature sig(String algorithm) throws Exception {
        return Signature.getInstance(algorithm, ECCelerate.getInstance());
    }

    private static byte[] sign(Signature sig, PrivateKey key, byte[] data) throws Exception {
        sig.initSign(key);
        sig.update(data);
        return sig.sign();
    }

    private static boolean verify(Signature sig, PublicKey key, byte[] data, byte[] signature) throws Exception {
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(signature);
    }

    @Test
    void signsAndVerifiesWithTheJdk() throws Exception {
        // Each row pairs a signature algorithm with a curve of matching size.
        for (String[] c : new String[][] {{"SHA256withECDSA", "secp256r1"}, {"SHA384withECDSA", "secp384r1"}}) {
            Signature ours = sig(c[0]);
            Signature jdk = Signature.getInstance(c[0], "SunEC");
            KeyPair a = ours(c[1]);
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
            g.initialize(new ECGenParameterSpec(c[1]));
            KeyPair b = g.generateKeyPair();
            // A signature made here must verify under SunEC with the same public key.
            assertTrue(verify(jdk, a.getPublic(), DATA, sign(ours, a.getPrivate(), DATA)));
            byte[] jdkSig = sign(jdk, b.getPrivate(), DATA);
            assertTrue(verify(ours, b.getPublic(), DATA, jdkSig));
            // The JDK signature must not verify for a different message.
            assertFalse(verify(ours, b.getPublic(), "other".getBytes(UTF_8), jdkSig));
            // Flipping the lowest bit of the last byte changes the last byte of s inside the DER
            // encoding, so verification must return false rather than throw.
            jdkSig[jdkSig.length - 1] ^= 1;
            assertFalse(verify(ours, b.getPublic(), DATA, jdkSig));
        }
    }

    @Test
    void deterministicSigningGivesTheRfc6979Signature() throws Exception {
        // RFC 6979 A.2.5, P-256, SHA-256, message "sample"
        ECParameterSpec p = ECStandardizedParameterFactory.getParametersByName("secp256r1");
        PrivateKey key = new ECPrivateKey(p,
                new BigInteger("C9AFA9D845BA75166B5C215767B1D6934E50C3DB36E89B127B8A622B120F6721", 16));
        byte[] expected = ECDSASignatureEncoderFactory.getEncoder().encode(
                new BigInteger("EFD48B2AACB6A8FD1140DD9CD45E81D69D2C877B56AAF991C34D0EA84EAF3716", 16),
                new BigInteger("F7CB1C942D657C41D436C7A1B6E29F65F3E900DBB9AFF4064DC4AB2F843ACDA8", 16));
        byte[] sample = "sample".getBytes(UTF_8);
        Signature sig = sig("SHA256withECDSA");
        // No hash is named here, and SHA256withECDSA accepts that, while RawECDSA below refuses
        // it.
        sig.setParameter(new DeterministicSigning(true, null));
        assertArrayEquals(expected, sign(sig, key, sample));
        // Signing again on the same object after sign() must give the identical signature, since
        // no random nonce is involved.
        sig.update(sample);
        assertArrayEquals(expected, sig.sign());

        // RawECDSA signs a given digest, so the hash for deterministic nonces has to be named in
        // the parameter.
        Signature raw = sig("RawECDSA");
        raw.setParameter(new DeterministicSigning(true, DeterministicSigning.HashAlgorithm.SHA256));
        // Signing the SHA-256 digest directly yields the same signature as the variant that hashes
        // the message itself.
        assertArrayEquals(expected, sign(raw, key, MessageDigest.getInstance("SHA-256").digest(sample)));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> sig("RawECDSA").setParameter(new DeterministicSigning(true, null)));
    }

    @Test
    void sp80057SwitchRefusesWeakCurvesAndRandoms() throws Exception {
        KeyPair kp = ours("secp256r1");
        Signature sig = sig("SHA512withECDSA");
        // Saves the global setting so that the finally block can restore it for other tests.
        boolean before = ECCelerate.areSP80057RecommendationsEnforced();
        try {
            ECCelerate.setSP80057RecommendationsEnforced(true);
            // With enforcement on, this P-256 key combined with SHA-512 is refused at initSign.
            assertThrows(IllegalArgumentException.class, () -> sig.initSign(kp.getPrivate()));
            // A SecureRandom of only 112-bit strength is refused as well, even with SHA-256.
            assertThrows(IllegalArgumentException.class, () -> sig("SHA256withECDSA")
                    .initSign(kp.getPrivate(), SecurityStrength.getSecureRandom(SecurityStrength.BITS_112)));
            // With enforcement off, the same key and algorithm sign, and SunEC verifies the
            // result.
            ECCelerate.setSP80057RecommendationsEnforced(false);
            byte[] s = sign(sig, kp.getPrivate(), DATA);
            assertTrue(verify(Signature.getInstance("SHA512withECDSA", "SunEC"), kp.getPublic(), DATA, s));
        } finally {
            ECCelerate.setSP80057RecommendationsEnforced(before);
        }
    }

    @Test
    void errorPaths() throws Exception {
        ECDSASignature.SHA256withECDSA spi = new ECDSASignature.SHA256withECDSA();
        // An SPI object never initialized with a key throws IllegalStateException on both sign and
        // update.
        assertThrows(IllegalStateException.class, spi::engineSign);
        assertThrows(IllegalStateException.class, () -> spi.engineUpdate(DATA, 0, 1));

        KeyPair kp = ours("secp256r1");
        Signature sig = sig("SHA256withECDSA");
        byte[] good = sign(sig, kp.getPrivate(), DATA);
        ASN1Object one = ASN1Object.integer(BigInteger.ONE);
        // The cases are an empty SEQUENCE, a valid signature with one extra trailing byte, and a
        // SEQUENCE holding an OCTET STRING where the second INTEGER belongs.
        byte[][] malformed = {{0x30, 0}, Arrays.copyOf(good, good.length + 1),
            new ASN1Object(ASN1Object.SEQUENCE, one, new ASN1Object(ASN1Object.OCTET_STRING, new byte[1])).encode()};
        // Initialized once for verification, and each round feeds the data again before verifying.
        sig.initVerify(kp.getPublic());
        for (byte[] bad : malformed) {
            sig.update(DATA);
            assertThrows(SignatureException.class, () -> sig.verify(bad));
        }
        // r = 0 is out of range: false, and neither it nor the failures above leave data in the digest
        sig.update(DATA);
        assertFalse(sig.verify(ECDSASignatureEncoderFactory.getEncoder().encode(BigInteger.ZERO, BigInteger.ONE)));
        sig.update(DATA);
        // The untouched signature still verifies after all the failed attempts.
        assertTrue(sig.verify(good));
    }
}
