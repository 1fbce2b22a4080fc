package iaik.security.ec.ecdsa;

import iaik.security.provider.IAIK;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters that switch ECDSA signing to the deterministic k of RFC 6979.
 */
public final class DeterministicSigning implements AlgorithmParameterSpec {

    /** The digests the deterministic k may be derived with. */
    public enum HashAlgorithm {
        SHA1("SHA-1"), SHA224("SHA-224"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");

        /** The digest name. */
        private final String name;

        HashAlgorithm(final String name) {
            this.name = name;
        }

        /** @return a new instance of this digest */
        public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
            return MessageDigest.getInstance(name, IAIK.getInstance());
        }
    }

    /** Whether signing is deterministic. */
    private final boolean deterministic;

    /** The digest for k, or null for the signature's own digest. */
    private final HashAlgorithm hashAlgorithm;

    /**
     * Creates the parameters.
     *
     * @param deterministic whether signing is deterministic
     * @param hashAlgorithm the digest for k (needed for raw ECDSA), or null for the signature's digest
     */
    public DeterministicSigning(final boolean deterministic, final HashAlgorithm hashAlgorithm) {
        this.deterministic = deterministic;
        this.hashAlgorithm = hashAlgorithm;
    }

    /** @return whether signing is deterministic */
    public boolean isDeterministic() {
        return deterministic;
    }

    /** @return the digest for k, or null for the signature's own digest */
    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }
}
