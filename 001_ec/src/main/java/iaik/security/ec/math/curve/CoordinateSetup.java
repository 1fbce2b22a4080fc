package iaik.security.ec.math.curve;

/**
 * Creates the line computations of a pairing.
 */
final class CoordinateSetup {

  private CoordinateSetup() {
  }

  /** @return the line computations for the given curve in the given coordinates */
  static CoordinateOps create(final CurveParams params, final PrimeCurveCoordinateTypes types) {
    return new CoordinateOps(params);
  }
}
