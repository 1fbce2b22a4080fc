package iaik.security.ec.eddsa;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The context of an EdDSA signature (RFC 8032): with it, Ed25519 becomes Ed25519ctx.
 */
public final class EdDSAContext implements AlgorithmParameterSpec {

  private final byte[] context;

  /**
   * Creates the context of the given bytes.
   *
   * @throws IllegalArgumentException if there are more than 255 bytes
   */
  public EdDSAContext(final byte[] context) {
    if (context.length > 255) {
      throw new IllegalArgumentException("Context longer than 255 bytes");
    }
    this.context = context.clone();
  }

  /** @return the context bytes */
  public byte[] getContext() {
    return context.clone();
  }
}
