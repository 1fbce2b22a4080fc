package iaik.security.ec.math.curve;

/**
 * The types of pairings.
 */
enum PairingTypes {
  /** A pairing of two different groups without an efficient isomorphism between them. */
  TYPE_3
}
