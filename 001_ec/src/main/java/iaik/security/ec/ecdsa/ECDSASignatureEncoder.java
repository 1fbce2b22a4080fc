package iaik.security.ec.ecdsa;

import iaik.security.ec.errorhandling.DecodingException;

import java.math.BigInteger;

/**
 * Converts the ECDSA signature values (r, s) to and from their transport encoding.
 */
public interface ECDSASignatureEncoder {

    /** @return the encoding of the signature (r, s) */
    byte[] encode(BigInteger r, BigInteger s);

    /** @return {r, s} of the encoded signature */
    BigInteger[] decode(byte[] encoded) throws DecodingException;
}
