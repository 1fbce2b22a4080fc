package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * The ECDSA signature algorithms of the provider.
 */
public final class ECDSASignature {

    private ECDSASignature() {
    }

    /** ECDSA with SHA-1. */
    public static final class SHA1withECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public SHA1withECDSA() {
            super("SHA-1", SecurityStrength.BITS_80);
        }
    }

    /** ECDSA with SHA-224. */
    public static final class SHA224withECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public SHA224withECDSA() {
            super("SHA-224", SecurityStrength.BITS_112);
        }
    }

    /** ECDSA with SHA-256. */
    public static final class SHA256withECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public SHA256withECDSA() {
            super("SHA-256", SecurityStrength.BITS_128);
        }
    }

    /** ECDSA with SHA-384. */
    public static final class SHA384withECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public SHA384withECDSA() {
            super("SHA-384", SecurityStrength.BITS_192);
        }
    }

    /** ECDSA with SHA-512. */
    public static final class SHA512withECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public SHA512withECDSA() {
            super("SHA-512", SecurityStrength.BITS_256);
        }
    }

    /** ECDSA over data that already is a hash. */
    public static final class RawECDSA extends TruncatingECDSASignature {
        /** Creates the algorithm. */
        public RawECDSA() {
            super("RAW", SecurityStrength.BITS_80);
        }
    }
}
