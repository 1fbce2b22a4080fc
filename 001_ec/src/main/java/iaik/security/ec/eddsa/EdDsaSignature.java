package iaik.security.ec.eddsa;

import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.Util;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

/**
 * Base class for Edwards DSA implementations.
 */
abstract class EdDsaSignature extends SignatureSpi {

  /**
   * Guards sign and verify: each throws IllegalStateException unless the matching init ran last.
   * An instance initialized for verification therefore cannot sign, and the reverse also holds.
   */
  enum State {
    UNINITIALIZED, INITIALIZED_FOR_SIGNING, INITIALIZED_FOR_VERIFICATION;
  }

  /** Elliptic curve to be used. */
  EllipticCurve curve;

  /** Curve parameters including base point. */
  EdParameterSpec params;

  /** Current state used to prohibit illegal actions. */
  State state = State.UNINITIALIZED;

  /** Private key used for signature creation. */
  private transient EdPrivateKey privateKey;

  /** Public key value used for signature creation and verification. */
  private EdPublicKey publicKey;

  /** Byte length of coordinates. */
  private int byteLength;

  /** Co-factor of the curve. */
  private BigInteger cofactor;

  /** Prefix to be used if computing the k-value. */
  private final byte prefix;

  /** Context to be used for computing the k-value. */
  private byte[] context;

  /**
   * Instantiates the {@code EdDsaSignature} instance.
   * 
   * @param prefix The domain prefix to be used for hashing, see
   *               {@link #updateDomain()}.
   */
  EdDsaSignature(byte prefix) {
    // The prefix is fixed for the instance. Together with the current context it opens every hash
    // run through updateDomain().
    this.prefix = prefix;
  }

  /**
   * Returns the digest value of the message.
   *
   * @return message digest
   */
  abstract byte[] digest();

  /**
   * Initializes {@code this} for signature creation with the given private key.
   *
   * @param privateKey private key to be used for signature creation
   *
   * @throws InvalidKeyException if given key is an invalid private key
   * 
   * @exception NullPointerException if {@code privateKey == null}.
   */
  @Override
  protected void engineInitSign(PrivateKey privateKey) throws
      InvalidKeyException {
    // No random source is needed because the nonce r comes from hashing key material and the
    // message, so signing is deterministic.
    engineInitSign(privateKey, null);
  }

  /**
   * Initializes this {@code Signature} with the given private key.<br>
   * <br>
   * Note that this implementation ignores the SecureRandom parameter!
   *
   * @param privateKey private key to be used for signature creation
   * @param ignored    Ignored.
   *
   * @throws InvalidKeyException if given key is an invalid private key
   * 
   * @exception NullPointerException if {@code privateKey == null}.
   */
  @Override
  protected void engineInitSign(PrivateKey privateKey, SecureRandom
      ignored) throws InvalidKeyException {

    if (privateKey == null) {
      throw new NullPointerException();
    }
    EdPrivateKey key = EdKeyFactory.translateKey(privateKey);
    final EdParameterSpec params = key.getParams();
    this.privateKey = key;
    this.publicKey = key.getPublicKey();
    this.params = params;
    this.cofactor = BigInteger.valueOf(params.getCofactor());
    this.curve = params.getCurve();
    // The generator must be set on the curve before any multiplyGenerator call, and both init
    // paths do this.
    this.curve.setGenerator(this.params.getGenerator());
    // Coordinate byte length from the key size in bits. For example, a key size of 256 gives 32
    // bytes and a 64-byte signature.
    this.byteLength = this.params.getKeySize() >>> 3;
    this.state = State.INITIALIZED_FOR_SIGNING;
  }

  /**
   * Creates the signature.
   *
   * @return the Edwards DSA signature of all bytes passed via update
   *
   * @throws SignatureException if no private or public key is set
   */
  @Override
  protected byte[] engineSign() throws SignatureException {
    // The state check runs first, so a wrong state raises IllegalStateException rather than
    // SignatureException.
    if (state != State.INITIALIZED_FOR_SIGNING) {
      throw new IllegalStateException("Not initialized!");
    }

    if (privateKey == null) {
      throw new SignatureException("Private key not set!");
    }
    if (publicKey == null) {
      throw new SignatureException("Public key not set!");
    }

    // The message digest is taken once and fed into both hash runs below, first for r and then for
    // h.
    byte[] mHash = digest();

    byte[] k = this.privateKey.getExpandedKey();

    // First hash run: domain prefix and context, then the second half of the expanded key, then
    // the message. A 64-byte expanded key with byteLength 32 contributes bytes 32 to 63.
    updateDomain();
    // k[b..2b-1]
    updateBytes(k, this.byteLength, k.length - this.byteLength);

    // compute r...
    BigInteger r = Util.bytesInLEToInt(hashMessage(mHash));
    ECPoint R;
    // r is secret, so the protected multiplication is used whenever side-channel protection is
    // switched on.
    if (ECCelerate.isSideChannelProtectionEnabled()) {
      R = this.curve.secureMultiplyGenerator(r);
    } else {
      R = this.curve.multiplyGenerator(r);
    }

    byte[] encodedR = this.curve.encodePoint(R);

    // Second hash run for h: domain, encoded R, then the public key bytes. Verification must feed
    // the same order.
    updateDomain();
    // R
    updateBytes(encodedR);
    // A
    updateBytes(this.publicKey.getWBytes());

    // "r + h*s (mod l)".
    BigInteger S = r.add(Util.bytesInLEToInt(hashMessage(mHash))
        .multiply(this.privateKey.getS())).mod(this.params.getOrder());

    // R/S
    byte[] encodedS = Util.intToLEBytes(S, this.byteLength);

    // Layout is encoded R in the first byteLength bytes, then S little-endian in the next
    // byteLength bytes. The array has the length of the expanded key.
    byte[] result = new byte[k.length];
    System.arraycopy(encodedR, 0, result, 0, encodedR.length);
    System.arraycopy(encodedS, 0, result, this.byteLength, encodedS.length);

    return result;
  }

  /**
   * Initializes {@code this} for the verification with the given public key.
   *
   * @param publicKey public key to be used for signature verification
   *
   * @throws InvalidKeyException if given key is an invalid public key
   * 
   * @exception NullPointerException if {@code publicKey == null}.
   */
  @Override
  protected void engineInitVerify(PublicKey publicKey) throws
      InvalidKeyException {

    if (publicKey == null) {
      throw new NullPointerException();
    }
    EdPublicKey key = EdKeyFactory.translateKey(publicKey);
    if (!key.isValid()) {
      throw new InvalidKeyException("Given public key is invalid.");
    }
    EdParameterSpec params = key.getParams();
    this.privateKey = null;
    this.publicKey = key;
    this.params = params;
    this.cofactor = BigInteger.valueOf(params.getCofactor());
    this.curve = params.getCurve();
    this.curve.setGenerator(this.params.getGenerator());
    this.byteLength = this.params.getKeySize() >>> 3;
    state = State.INITIALIZED_FOR_VERIFICATION;
  }

  /**
   * Verifies the given signature.
   *
   * @param sigBytes Edwards DSA signature
   * @return {@code true} if the signature can be verified, {@code false}
   *         otherwise
   *
   * @throws SignatureException if public or signature is missing or signature
   *                            cannot be decoded
   * 
   * @exception NullPointerException if {@code sigBytes == null}.
   */
  @Override
  protected boolean engineVerify(byte[] sigBytes) throws
      SignatureException {
    if (sigBytes == null) {
      throw new NullPointerException();
    }
    if (state != State.INITIALIZED_FOR_VERIFICATION) {
      throw new IllegalStateException("Not initialized!");
    }
    if (this.publicKey == null) {
      throw new SignatureException("Public key not set!");
    }

    // Exactly two coordinate lengths are accepted, e.g. 64 bytes when byteLength is 32.
    if (sigBytes.length != this.byteLength << 1) {
      throw new SignatureException("Signature has incorrect length");
    }

    final ECPoint A = this.publicKey.getW();

    // Decode R
    ECPoint R;
    try {
      // Any failure while decoding R becomes a SignatureException, with the cause attached.
      R = this.curve.decodePoint(sigBytes, this.byteLength);
    } catch (Exception ex) {
      throw new SignatureException("Invalid signature format!", ex);
    }

    BigInteger S = Util.bytesInLEToInt(sigBytes, this.byteLength);
    // The digest is taken before the range check, so it is consumed even when the signature is
    // then rejected.
    byte[] mHash = digest();

    // S must be in the range [0, order)
    if (S.signum() < 0 || S.compareTo(this.params.getOrder()) >= 0) {
      // An out-of-range S counts as a failed verification, not an exception.
      return false;
    }

    // This hash input mirrors signing, except that R comes as the raw signature bytes instead of
    // being re-encoded.
    updateDomain();
    // R
    updateBytes(sigBytes, 0, this.byteLength);
    // A
    updateBytes(this.publicKey.getWBytes());

    // k plays the role of h in signing. The check below is [c]SB = [c]R + [c]kA, so small-order
    // components of R and A drop out.
    BigInteger k = Util.bytesInLEToInt(hashMessage(mHash));

    // S * B
    ECPoint sB = this.curve.multiplyGenerator(S);

    // [cofactor](S * B)
    ECPoint sB8 = this.curve.multiplyPoint(sB, this.cofactor);

    // k * A
    ECPoint kA = this.curve.multiplyPoint(A, k);

    // [cofactor]R + [cofactor](kA)
    ECPoint RkA = this.curve.addPoint(
      this.curve.multiplyPoint(R, this.cofactor),
        this.curve.multiplyPoint(kA, this.cofactor));

    return sB8.equals(RkA);
  }

  /**
   * Not supported!
   *
   * @param param ignored
   * @param value ignored
   *
   * @throws UnsupportedOperationException always
   * 
   * @deprecated Not supported!
   */
  @Deprecated
  @Override
  protected void engineSetParameter(String param, Object value)
      throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported!
   *
   * @param param ignored
   *
   * @return throws exception
   * @throws UnsupportedOperationException always
   * 
   * @deprecated Not supported!
   */
  @Deprecated
  @Override
  protected Object engineGetParameter(String param) throws
      InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  /**
   * Starts a new hash computation with the domain prefix and context.
   */
  private void updateDomain() {
    updateDomainPrefix(this.prefix, this.context);
  }

  /**
   * Updates the prefix and context for the next buffering run.
   *
   * @param prefix  domain prefix to be set
   * @param context context to be set
   */
  abstract void updateDomainPrefix(byte prefix, byte[] context);

  /**
   * Appends a sub-array of the passed bytes to the data to be hashed.
   *
   * @param data   (Subset of) data to be added to the messages
   * @param offset Start offset to begin data copy from
   * @param length Length of data
   */
  abstract void updateBytes(byte[] data, int offset, int length);

  /**
   * Appends the given bytes to the data to be hashed.
   *
   * @param data Data to be added to the messages
   */
  void updateBytes(byte[] data) {
    // data must not be null because its length is read here.
    updateBytes(data, 0, data.length);
  }

  /**
   * Hashes the data passing through.
   *
   * @param mHash message digest
   * @return the resulting hash value
   */
  abstract byte[] hashMessage(byte[] mHash);

  /**
   * Gets the parameters for {@code this} signature. Always {@code null}!
   *
   * @return {@code null} in every case because we don't need any parameters
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  /**
   * Sets the parameters of {@code this}.
   *
   * @param params accepted parameters
   *
   * @throws InvalidAlgorithmParameterException if passed parameters are not
   *                                            accepted or not of type
   *                                            <code>EdDSAContext</code>
   *
   * @see iaik.security.ec.eddsa.EdDSAContext
   */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {

    // A null argument fails the instanceof test and is rejected like any other type.
    if (!(params instanceof EdDSAContext)) {
      throw new InvalidAlgorithmParameterException("params is not of type "
          + "EdDSAContext!");
    }
    setContext((EdDSAContext) params);
  }

  /**
   * Sets the context to be used in hashing.
   *
   * @param context context to be set
   *
   */
  void setContext(EdDSAContext context) {
    // Neither init method resets the context, so it stays in effect across later init calls until
    // replaced here.
    this.context = context.getContext();
  }
}
