package iaik.security.ec.math.field;

/**
 * The types of the fields that elliptic curves are defined over.
 */
public enum FieldTypes {
  /** A prime field GF(p). */
  PRIME_FIELD,
  /** A binary field GF(2^m). */
  BINARY_FIELD
}
