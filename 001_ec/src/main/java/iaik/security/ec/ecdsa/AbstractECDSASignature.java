package iaik.security.ec.ecdsa;

import iaik.security.ec.common.Constants;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECKeyPairGenerator;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.curve.ECDSAMultiplySimultaneouslyAndCompareHelper;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

/**
 * This class is the implementation of the actual ECDSA signature algorithm.<br/>
 * Because the way of hashing the message itself is not covered by the algorithm,
 * the concrete way has to be supplied to this class. This is done through the
 * message digest constructor parameter and the subclass's implementation of
 * {@link #hashToInteger(byte[])}.
 */
abstract class AbstractECDSASignature extends SignatureSpi {

    /** Available signature states. */
    private enum SignatureState {
        /**
         * The state decides which of engineSign and engineVerify may run; the update methods
         * reject only UNINITIALIZED.
         */
        UNINITIALIZED,
        INITIALIZED_FOR_SIGNING,
        INITIALIZED_FOR_VERIFICATION
    }

    /** The digest used to hash the message itself. */
    private final MessageDigest digest;
    /** True, if data has been fed to the digest since it was last finished or reset. */
    boolean digestDirty = false;

    /** The used private key for signature generation. */
    private transient ECPrivateKey privateKey;
    /** The used public key for signature verification. */
    private ECPublicKey publicKey;

    /** Available ECKey parameters. */
    ECParameterSpec params;
    /** The current curve in use. */
    EllipticCurve curve;

    /** Key pair generator used for non-deterministic key pair/k-selection. */
    private final ECKeyPairGenerator keyPairGenerator = new ECKeyPairGenerator();
    /** Key pair generator used for deterministic k-selection. */
    private DeterministicKeyPairGenerator drbg;

    /** Component that transform internal signature values to/from external binary representations. */
    private final ECDSASignatureEncoder encoder;

    /** The current security strength in use. */
    private final SecurityStrength strength;

    /** Whether the signing is done deterministic. */
    private boolean deterministic = false;
    /** The digest used for the deterministic PRNG. */
    private MessageDigest deterministicDigest;

    /** PRNG that is used for non-deterministic signatures. */
    private SecureRandom random = null;

    /** Current object state. */
    private SignatureState state = SignatureState.UNINITIALIZED;

    /** Helper object for efficient signature verification. */
    private PrecomputedVerifier precomputation = new PrecomputedVerifier();




    /**
     * <p>Create a new AbstractECDSASignature with the given message digest.</p>
     *
     * @param messageDigest       This message digest is used to hash the message itself.
     * @param securityStrength    This is the security level expected by this algorithm.
     * @param signatureEncoder    The component to serialize signature values for transport.
     */
    AbstractECDSASignature(
            final MessageDigest messageDigest,
            final SecurityStrength securityStrength,
            final ECDSASignatureEncoder signatureEncoder) {
        digest = messageDigest;
        strength = securityStrength;
        encoder = signatureEncoder;
    }

    /**
     * <p>Create a new AbstractECDSASignature with the given message digest.</p>
     *
     * @param messageDigest       This message digest is used to hash the message itself.
     * @param securityStrength    This is the security level expected by this algorithm.
     * @param signatureEncoder    The component to serialize signature values for transport.
     */
    AbstractECDSASignature(
            final String messageDigest,
            final SecurityStrength securityStrength,
            final ECDSASignatureEncoder signatureEncoder) {
        try {
            // The digest always comes from the IAIK provider. An unknown algorithm name is
            // rethrown unchecked because the constructor declares no checked exception.
            digest = MessageDigest.getInstance(messageDigest, IAIK.getInstance());
        } catch (NoSuchAlgorithmException nsae) {
            throw new ProviderException(nsae);
        }
        strength = securityStrength;
        encoder = signatureEncoder;
    }

    /**
     * Finishes the digest and returns the resulting hash as a byte array.
     *
     * @return    The result of the message digest.
     */
    private byte[] finishDigest() {
        byte[] result = digest.digest();
        digestDirty = false;
        return result;
    }


    /**
     * <p>Resets the digest if needed.</p>
     */
    private void resetDigest() {
        // The digest is reset only when data was fed since the last finish. Re-initialising
        // discards a half-fed message, so it never leaks into the new operation.
        if (digestDirty) {
            if (digest != null) {
                digest.reset();
            }
            digestDirty = false;
        }
    }


    /**
     * <p>Generates a key pair of the given curve.</p>
     * <p>This may either be deterministic or not, depending on whether we are supposed to generate a deterministic
     *    signature or not.</p>
     *
     * @return    The generated key pair.
     */
    KeyPair generateKeyPair() {
        if (deterministic) {
            // In deterministic mode a SecureRandom is created only when side-channel protection is
            // on. Otherwise the DRBG receives whatever random was set at init, possibly null.
            if ((random == null) && (ECCelerate.isSideChannelProtectionEnabled())) {
                random = createSecureRandom(params);
            }
            return drbg.generateKeyPair(random);
        } else {
            return keyPairGenerator.generateKeyPair();
        }
    }


    /**
     * <p>Converts the digested and finalized data into an integer.</p>
     * <p>Subclasses may cut off excess bits of the digest to match the bit length of the curve order.</p>
     *
     * @return    Some truncated and converted version of the digested data as integer.
     */
    abstract BigInteger hashToInteger(byte[] digestResult);


    /**
     * <p>Converts the given point into the corresponding scalar value.</p>
     * <p>The value is the affine x-coordinate of the point, or zero for the neutral point.
     *    This function checks for the neutral point and does not call its method getAffineX().</p>
     *
     * @param point    The point to be converted.
     * @return        The scalar value of the given point.
     */
    private static BigInteger toScalar(final ECPoint point) {
        // This is an identity comparison with the shared neutral-point constant, so getAffineX is
        // never called on it.
        return ((ECPoint.POINT_INFINITY == point)? Constants.BIG_0: point.getAffineX());
    }


    /** {@inheritDoc} */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (publicKey == null) {
            throw new NullPointerException();
        }
        ECPublicKey translatedKey = (ECPublicKey) ECKeyFactory.translateKey(publicKey);
        if (!translatedKey.isValid()) {
            throw new InvalidKeyException("Invalid public key!");
        }
        this.publicKey = translatedKey;
        privateKey = null;
        params = this.publicKey.getParams();
        curve = params.getCurve();
        // The generator is set on the curve before the precomputation is given the curve, because
        // its helper is built from the curve.
        curve.setGenerator(params.getGenerator());
        // The curve must come before both points, since setFirstPoint and setSecondPoint use the
        // helper that setCurve creates. Re-initialising with an equal curve, generator or key
        // keeps the existing tables.
        precomputation.setCurve(curve);
        precomputation.setFirstPoint(params.getGenerator());
        precomputation.setSecondPoint(this.publicKey.getW());

        resetDigest();
        state = SignatureState.INITIALIZED_FOR_VERIFICATION;
    } /* engineInitVerify() */


    /** {@inheritDoc} */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        engineInitSign(privateKey, null);
    }


    /** {@inheritDoc} */
    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        if (privateKey == null) {
            throw new NullPointerException();
        }
        ECPrivateKey translatedKey = (ECPrivateKey) ECKeyFactory.translateKey(privateKey);
        ECParameterSpec params = translatedKey.getParams();
        SecurityStrength paramsStrength = SecurityStrength.getSecurityStrength(params.getOrder());
        boolean isSP80057Enforced = ECCelerate.areSP80057RecommendationsEnforced();
        // This check applies only when SP 800-57 enforcement is on. It rejects a curve whose order
        // yields a lower SecurityStrength than this algorithm expects.
        if ((isSP80057Enforced) && (paramsStrength.compareTo(strength) < 0)) {
            throw new IllegalArgumentException("The given curve size is too small!");
        }
        if ((random != null) && (isSP80057Enforced)) {
            Util.checkSecureRandom(random, strength);
        }
        this.random = random;
        // The DRBG hashes with the separate deterministic digest when one is set (raw ECDSA), else
        // with the message digest. The DRBG name is checked against the expected strength.
        if (deterministic) {
            MessageDigest md = deterministicDigest;
            if (md == null) {
                md = digest;
            }
            Util.checkSecureRandom("HMAC_DRBG_" + md.getAlgorithm() + "_SP80090", strength);
            try {
                drbg = new DeterministicKeyPairGenerator(md.getAlgorithm(), params);
            } catch (NoSuchAlgorithmException nsae) {
                throw new InvalidKeyException(nsae);
            }
        } else {
            try {
                if (this.random == null) {
                    this.random = createSecureRandom(params);
                }
                keyPairGenerator.initialize(params, this.random);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new InvalidKeyException(iape);
            }
        }

        resetDigest();

        // Key, params and state change only after the DRBG or key pair generator is set up. If
        // that throws, the previous key, params and state stay in place.
        this.privateKey = translatedKey;
        publicKey = null;
        this.params = params;
        curve = this.params.getCurve();
        curve.setGenerator(this.params.getGenerator());
        state = SignatureState.INITIALIZED_FOR_SIGNING;
    } /* engineInitSign() */


    /**
     * <p>Creates an instance of {@link SecureRandom} that has at least the strength needed for the given domain
     *    parameters.</p>
     */
    private static SecureRandom createSecureRandom(final ECParameterSpec params) {
        return SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(params.getOrder()));
    }


    /** {@inheritDoc} */
    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        if (state == SignatureState.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }
        digest.update(input);
        digestDirty = true;
    } /* engineUpdate */


    /** {@inheritDoc} */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
        if (input == null) {
            throw new NullPointerException();
        }
        if (state == SignatureState.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }
        digest.update(input, offset, len);
        digestDirty = true;
    }


    /** {@inheritDoc} */
    @Override
    protected void engineUpdate(ByteBuffer input) {
        if (input == null) {
            throw new NullPointerException();
        }
        if (state == SignatureState.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }
        // An empty buffer leaves the dirty flag untouched, so no needless reset follows.
        if (input.hasRemaining()) {
            digest.update(input);
            digestDirty = true;
        }
    } /* engineUpdate */


    /** {@inheritDoc} */
    @Override
    protected byte[] engineSign() throws SignatureException {
        if (state != SignatureState.INITIALIZED_FOR_SIGNING) {
            throw new IllegalStateException("Not initialized!");
        }
        if (privateKey == null) {
            throw new SignatureException("Private key not set!");
        }

        BigInteger order = params.getOrder();
        // Finishing the digest also clears the dirty flag, so the next message starts from an
        // empty digest.
        byte[] hash = finishDigest();
        BigInteger e = hashToInteger(hash);
        if (deterministic) {
            // The DRBG is seeded with the private key and the full digest bytes, not the truncated
            // e. The same key and message therefore yield the same sequence of k values and the
            // same signature.
            drbg.seed(privateKey, hash);
        }
        /* rejection sampling: iterate until neither "r" nor "s" is 0 \mod{q} */
        BigInteger s = null, r = null;
        KeyPair keyPair = null;
        // Each pass draws a fresh pair (k, kG). r is x(kG) mod order; s = k^-1 * (e + r*d) mod
        // order. A zero r or s is rejected and retried.
        do {
            keyPair = generateKeyPair();
            r = toScalar(((ECPublicKey) keyPair.getPublic()).getW()).mod(order);
            if (r.signum() != 0) {
                BigInteger k = ((ECPrivateKey) keyPair.getPrivate()).getS();
                k = k.modInverse(order);
                s = r.multiply(privateKey.getS());
                s = s.add(e).mod(order);
                s = s.multiply(k).mod(order);
            }
        } while ((r.signum() == 0) || (s.signum() == 0));
        return encoder.encode(r, s);
    } /* engineSign */


    /** {@inheritDoc} */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (sigBytes == null) {
            throw new NullPointerException();
        }
        if (state != SignatureState.INITIALIZED_FOR_VERIFICATION) {
            throw new IllegalStateException("Not initialized!");
        }
        if (publicKey == null) {
            throw new SignatureException("Public key not set!");
        }

        byte[] hash = finishDigest();
        BigInteger recoveredR = null, recoveredS = null;
        try {
            BigInteger[] r_s = encoder.decode(sigBytes);
            recoveredR = r_s[0];
            recoveredS = r_s[1];
        } catch (DecodingException decErr) {
            throw new SignatureException("Invalid signature format!", decErr);
        }

        BigInteger order = params.getOrder();
        // check whether R and S are in the allowed range
        if ((recoveredR.signum() <= 0) || (recoveredR.compareTo(order) >= 0)
                || (recoveredS.signum() <= 0) || (recoveredS.compareTo(order) >= 0)) {
            return false;
        }
        BigInteger e = hashToInteger(hash);
        // u1 = \frac{h(m)}{s} \mod{q}
        BigInteger u1 = recoveredS.modInverse(order);
        u1 = u1.multiply(e).mod(order);
        // u2 = \frac{r}{s} \mod{q}
        BigInteger u2 = recoveredS.modInverse(order);
        u2 = u2.multiply(recoveredR).mod(order);
        // (x_1, y_1) = u_1 \times G + u_2 \times Q
        return precomputation.multiplyAndCompare(u1, u2, recoveredR);
    } /* engineVerify */


    /**
     * This method is not supposed and not implemented to be used.
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }


    /**
     * This method is not supposed and not implemented to be used.
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }


    @Override
    protected void engineSetParameter(AlgorithmParameterSpec parameters) throws InvalidAlgorithmParameterException {
        if (!(parameters instanceof DeterministicSigning)) {
            throw new InvalidAlgorithmParameterException("params is not of type DeterministicSignature!");
        }
        DeterministicSigning deterministicSigning = (DeterministicSigning) parameters;
        // With "RAW" the input already is a hash and the message digest does no hashing.
        // Deterministic k-selection therefore needs a real digest from the parameters.
        if (digest.getAlgorithm().equals("RAW") && deterministicSigning.isDeterministic()) {
            // With raw ECDSA, we need to set a deterministic digest additionally.
            if (deterministicSigning.getHashAlgorithm() == null) {
                throw new InvalidAlgorithmParameterException(
                        "Raw ECDSA signatures required an additional hash algorithm for deterministic signing.");
            } else {
                try {
                    deterministicDigest = deterministicSigning.getHashAlgorithm().getMessageDigestInstance();
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidAlgorithmParameterException("Invalid message digest specified", e);
                }
            }
        } else {
            // Clearing it makes engineInitSign fall back to the message digest for the DRBG.
            deterministicDigest = null;
        }
        // The flag is read in engineInitSign, where the DRBG or key pair generator is built. Set
        // it before initialising for signing.
        deterministic = deterministicSigning.isDeterministic();
    }


    /**
     * Helper class used to precompute operations done during signature verification.
     */
    private static final class PrecomputedVerifier {


        private EllipticCurve curve = null;

        private ECDSAMultiplySimultaneouslyAndCompareHelper helper = null;

        private ECPoint firstPoint = null;

        private ECPoint secondPoint = null;


        PrecomputedVerifier() {
            super();
        }


        void setCurve(final EllipticCurve curve) {
            if (curve == null) {
                throw new NullPointerException("curve may not be null!");
            }
            // The helper is rebuilt only when the curve differs, since building it discards
            // earlier precomputation.
            if ((this.curve == null) || (!this.curve.equals(curve))) {
                helper = new ECDSAMultiplySimultaneouslyAndCompareHelper(curve.getIAIKCurve());
                this.curve = curve;
            }
        }


        void setFirstPoint(final ECPoint point) {
            if (point == null) {
                throw new NullPointerException("point may not be null!");
            }
            // This is an identity comparison with the neutral-point constant, which has no affine
            // coordinates to precompute from.
            if (point == ECPoint.POINT_INFINITY) {
                throw new IllegalArgumentException("The neutral point is not a valid point!");
            }
            // Precomputation runs only for a new point. Verifying many signatures under one key
            // reuses the tables.
            if ((firstPoint == null) || (!firstPoint.equals(point))) {
                final iaik.security.ec.math.curve.ECPoint iaikPoint =
                        curve.getIAIKCurve().newPoint(point);
                helper.precomputeFirstPoint(iaikPoint);
                firstPoint = point;
            }
        }


        void setSecondPoint(final ECPoint point) {
            if (point == null) {
                throw new NullPointerException("point may not be null!");
            }
            if (point == ECPoint.POINT_INFINITY) {
                throw new IllegalArgumentException("The neutral point is not a valid point!");
            }
            if ((secondPoint == null) || (!secondPoint.equals(point))) {
                final iaik.security.ec.math.curve.ECPoint iaikPoint =
                        curve.getIAIKCurve().newPoint(point);
                helper.precomputeSecondPoint(iaikPoint);
                secondPoint = point;
            }
        }


        boolean multiplyAndCompare(final BigInteger k, final BigInteger l,
                final BigInteger r) {
            if ((k == null) || (l == null) || (r == null)) {
                throw new NullPointerException("At least one of k, l, r is null!");
            }
            // Both points are set only through engineInitVerify; calling before that has nothing
            // to multiply.
            if ((firstPoint == null) || (secondPoint == null)) {
                throw new IllegalStateException("First or second point has not been set!");
            }
            return helper.multiplyAndCompare(k, l, r);
        }


    } /* PrecomputedVerifier */


} /* AbstractECDSASignature */
