/*
 * Ed25519 and Ed25519ctx signing keeps every message byte in a buffer instead of hashing it as it
 * arrives, since RFC 8032 hashes the message after other inputs. digest() hands the buffered
 * message over and empties it. The SHA-512 hooks must then run in order: updateDomainPrefix first,
 * as it resets the digest, then updateBytes, then hashMessage, which finishes it.
 */
package iaik.security.ec.eddsa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Ed25519 of RFC 8032 (PureEdDSA); with an {@link EdDSAContext} set it is Ed25519ctx.
 */
public final class Ed25519Signature extends EdDsaSignature {

  /**
   * Hashed only when a context is set; plain Ed25519 has no dom2 prefix.
   */
  private static final byte[] DOM2 = "SigEd25519 no Ed25519 collisions".getBytes(StandardCharsets.US_ASCII);

  private final ByteArrayOutputStream message = new ByteArrayOutputStream();

  private final MessageDigest sha512;

  /** Creates the signature engine. */
  public Ed25519Signature() {
    super((byte) 0);
    try {
      sha512 = MessageDigest.getInstance("SHA-512");
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }

  @Override
  protected void engineInitSign(final PrivateKey privateKey, final SecureRandom ignored) throws InvalidKeyException {
    super.engineInitSign(privateKey, ignored);
    // Drops bytes left from an earlier, unfinished operation.
    message.reset();
  }

  @Override
  protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
    super.engineInitVerify(publicKey);
    message.reset();
  }

  @Override
  protected void engineUpdate(final byte b) {
    message.write(b);
  }

  @Override
  protected void engineUpdate(final byte[] b, final int off, final int len) {
    message.write(b, off, len);
  }

  @Override
  byte[] digest() {
    final byte[] m = message.toByteArray();
    // Emptied so the next signature starts from no bytes.
    message.reset();
    return m;
  }

  @Override
  void updateDomainPrefix(final byte prefix, final byte[] context) {
    sha512.reset();
    if (context != null) {
      // dom2(phflag, context)
      sha512.update(DOM2);
      sha512.update(prefix);
      // One length byte is enough because EdDSAContext refuses more than 255 bytes.
      sha512.update((byte) context.length);
      sha512.update(context);
    }
  }

  @Override
  void updateBytes(final byte[] data, final int offset, final int length) {
    sha512.update(data, offset, length);
  }

  @Override
  byte[] hashMessage(final byte[] mHash) {
    // digest() also resets SHA-512 for the next hash.
    sha512.update(mHash);
    return sha512.digest();
  }
}
