package iaik.security.ec.errorhandling;

/**
 * Thrown when data cannot be decoded.
 */
public class DecodingException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with the given message. */
  public DecodingException(final String message) {
    super(message);
  }
}
