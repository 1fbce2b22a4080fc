package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * ECDSA signature implementations can inherit this class if they do not need to do anything special during
 * the conversion of the digested message bytes into a single big integer but just need to cut off the excess bits.
 */
abstract class TruncatingECDSASignature extends AbstractECDSASignature {


    /**
     * Create a new {@link TruncatingECDSASignature} with the specified {@link MessageDigest} algorithm. The given
     * String will be used to create a new instance of MessageDigest. This ensures that the IAIK provider is
     * being used.
     * 
     * @param   messageDigest
     *          The MessageDigest algorithm to use.
     * @param   strength
     *          The {@link SecurityStrength} to be used.
     */
    public TruncatingECDSASignature(String messageDigest, SecurityStrength strength) {
        super(messageDigest, strength, ECDSASignatureEncoderFactory.getEncoder());
    } /* TruncatingECDSASignature() */


    /**
     * Create a new {@link TruncatingECDSASignature} with the given {@link MessageDigest} instance.
     * 
     * @param   messageDigest
     *          The MessageDigest to use.
     * @param   strength
     *          The {@link SecurityStrength} to be used.
     */
    public TruncatingECDSASignature(MessageDigest messageDigest, SecurityStrength strength) {
        super(messageDigest, strength, ECDSASignatureEncoderFactory.getEncoder());
    } /* TruncatingECDSASignature() */


    /** {@inheritDoc} */
    @Override
    BigInteger hashToInteger(byte[] digestResult) {
        BigInteger result;
        // Only the leftmost order-bit-length bits of the digest are kept; no reduction mod order
        // happens here. For example, SHA-512 (512 bits) with a 256-bit order shifts right by 256.
        // A digest no longer than the order is used whole.
        int orderBits = params.getOrder().bitLength();
        int hashBits = digestResult.length << 3;
        // Signum 1 reads the bytes as unsigned, so a set leading bit does not make the value
        // negative.
        result = new BigInteger(1, digestResult);
        if (orderBits < hashBits) {
            result = result.shiftRight(hashBits - orderBits);
        }
        return result;
    }

} /* TruncatingECDSASignature */
