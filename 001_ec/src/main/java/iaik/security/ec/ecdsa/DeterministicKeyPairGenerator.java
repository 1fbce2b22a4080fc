package iaik.security.ec.ecdsa;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.Util;
import iaik.security.ec.math.curve.ECPoint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates the per-signature pairs (k, kG) with the deterministic k of RFC 6979, section 3.2 (HMAC_DRBG).
 */
public final class DeterministicKeyPairGenerator {

    /** The HMAC of the named digest. */
    private final Mac mac;

    /** The domain parameters. */
    private final ECParameterSpec params;

    /** The HMAC_DRBG state K and V. */
    private byte[] k, v;

    /** Whether a candidate was drawn since seeding, so that the next one needs the state update of step h.3. */
    private boolean drawn;

    /**
     * Creates the generator.
     *
     * @param digestAlgorithm the digest name, such as "SHA-256"
     * @param params          the domain parameters
     * @throws NoSuchAlgorithmException if there is no HMAC of the digest
     */
    public DeterministicKeyPairGenerator(final String digestAlgorithm, final ECParameterSpec params)
            throws NoSuchAlgorithmException {
        mac = Mac.getInstance("Hmac" + digestAlgorithm.replace("-", ""));
        this.params = params;
    }

    /** Seeds the generator with the private key x and the message hash h1 (steps a to g). */
    public void seed(final ECPrivateKey key, final byte[] hash) {
        BigInteger q = params.getOrder();
        int rlen = (q.bitLength() + 7) >>> 3;
        byte[] x = Util.toByteArray(key.getS(), rlen);
        byte[] h = Util.toByteArray(bitsToInt(hash).mod(q), rlen);
        v = new byte[mac.getMacLength()];
        Arrays.fill(v, (byte) 1);
        k = new byte[v.length];
        for (byte i = 0; i < 2; i++) {
            k = hmac(v, new byte[] {i}, x, h);
            v = hmac(v);
        }
        drawn = false;
    }

    /**
     * Draws the next k (step h) and returns (k as private, kG as public key). A non-null random blinds the
     * multiplication (kG computed as (k + r n)G with the ladder) and does not change k.
     */
    public KeyPair generateKeyPair(final SecureRandom random) {
        BigInteger q = params.getOrder();
        BigInteger candidate;
        do {
            if (drawn) {
                k = hmac(v, new byte[1]);
                v = hmac(v);
            }
            drawn = true;
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            while (t.size() * 8 < q.bitLength()) {
                v = hmac(v);
                t.writeBytes(v);
            }
            candidate = bitsToInt(t.toByteArray());
        } while (candidate.signum() == 0 || candidate.compareTo(q) >= 0);
        ECPoint g = params.getCurve().getIAIKCurve().newPoint(params.getGenerator());
        ECPoint w = (random == null) ? g.multiplyPoint(candidate)
                : g.secureMultiplyPoint(candidate.add(new BigInteger(64, random).multiply(q)));
        return new KeyPair(new ECPublicKey(params, w.toECPoint()), new ECPrivateKey(params, candidate));
    }

    /** @return bits2int of RFC 6979: the leftmost qlen bits of b as an integer */
    private BigInteger bitsToInt(final byte[] b) {
        int excess = b.length * 8 - params.getOrder().bitLength();
        BigInteger i = new BigInteger(1, b);
        return (excess > 0) ? i.shiftRight(excess) : i;
    }

    /** @return HMAC with key K over the concatenated parts */
    private byte[] hmac(final byte[]... parts) {
        try {
            mac.init(new SecretKeySpec(k, mac.getAlgorithm()));
        } catch (InvalidKeyException e) {
            throw new ProviderException(e);
        }
        for (byte[] p : parts) {
            mac.update(p);
        }
        return mac.doFinal();
    }
}
