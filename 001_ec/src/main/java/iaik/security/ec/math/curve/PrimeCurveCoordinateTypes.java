package iaik.security.ec.math.curve;

/**
 * The coordinates that the pairing computes with on the second group.
 */
enum PrimeCurveCoordinateTypes {
  /** Affine coordinates. */
  AFFINE
}
