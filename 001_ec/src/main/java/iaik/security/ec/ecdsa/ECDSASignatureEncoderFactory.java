package iaik.security.ec.ecdsa;

import iaik.asn1.ASN1Object;
import iaik.security.ec.errorhandling.DecodingException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Provides the ECDSA signature encoder.
 */
public final class ECDSASignatureEncoderFactory {

    /** The DER encoder of SEQUENCE { INTEGER r, INTEGER s }. */
    private static final ECDSASignatureEncoder DER = new ECDSASignatureEncoder() {

        @Override
        public byte[] encode(BigInteger r, BigInteger s) {
            return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.integer(r), ASN1Object.integer(s)).encode();
        }

        @Override
        public BigInteger[] decode(byte[] encoded) throws DecodingException {
            try {
                ASN1Object seq = ASN1Object.decode(encoded);
                if (seq.getTag() == ASN1Object.SEQUENCE && seq.countComponents() == 2
                        && seq.getComponentAt(0).getTag() == ASN1Object.INTEGER
                        && seq.getComponentAt(1).getTag() == ASN1Object.INTEGER) {
                    BigInteger r = (BigInteger) seq.getComponentAt(0).getValue();
                    BigInteger s = (BigInteger) seq.getComponentAt(1).getValue();
                    // only the one DER form: no longer lengths or padded integers
                    if (Arrays.equals(encode(r, s), encoded)) {
                        return new BigInteger[] {r, s};
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // not DER; refused below
            }
            throw new DecodingException("Not a DER SEQUENCE of two INTEGERs");
        }
    };

    private ECDSASignatureEncoderFactory() {
    }

    /** @return the DER encoder of SEQUENCE { INTEGER r, INTEGER s } */
    public static ECDSASignatureEncoder getEncoder() {
        return DER;
    }
}
