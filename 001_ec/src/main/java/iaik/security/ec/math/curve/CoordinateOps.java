package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionFieldElement;
import iaik.security.ec.math.field.SexticExtensionFieldElement;

import java.math.BigInteger;

/**
 * The lines of the Miller loop on the twist in affine coordinates.
 */
final class CoordinateOps {

  /** The parameters of the curve. */
  private final CurveParams params;

  CoordinateOps(final CurveParams params) {
    this.params = params;
  }

  /** A line through T, its value at points of the first group, and the sum it gives. */
  final class LineEvaluation {

    /** The slope and the constant coefficient of the line, both {@code null} for a vertical line. */
    private final GenericFieldElement lambda, c0;

    /** The sum. */
    private final Coordinate result;

    private LineEvaluation(final GenericFieldElement lambda, final GenericFieldElement c0,
        final Coordinate result) {
      this.lambda = lambda;
      this.c0 = c0;
      this.result = result;
    }

    /** @return the sum that the line gives (in a new coordinate) */
    Coordinate getResult() {
      return result;
    }

    /**
     * @return the line, times w^3, at the point (x, y) of the first group as a new element; one
     *         for a vertical line (a value in a subfield, which the final exponentiation kills)
     */
    ExtensionFieldElement evaluate(final PrimeCharacteristicFieldElement x,
        final PrimeCharacteristicFieldElement y) {
      final QuadraticExtensionFieldElement xi = params.xi;
      if (lambda == null) {
        return new SexticExtensionFieldElement(xi, xi.newElement(BigInteger.ONE));
      }
      final QuadraticExtensionFieldElement yp = xi.newElement(y.toBigInteger()),
          lx = xi.newElement(x.toBigInteger()).multiply(lambda).negate(),
          c = (QuadraticExtensionFieldElement) c0;
      return (params.type == CurveParams.CurveType.TYPE_D)
          ? new SexticExtensionFieldElement(xi, c, null, null, yp, lx)
          : new SexticExtensionFieldElement(xi, c, null, lx, yp);
    }
  }

  /** @return the affine coordinates of the points */
  Coordinate[] toCoordinates(final EllipticCurve curve, final ECPoint[] points) {
    final Coordinate[] c = new Coordinate[points.length];
    for (int i = 0; i < c.length; i++) {
      c[i] = points[i].scalePoint().coordinate;
    }
    return c;
  }

  /** @return the tangent at T (not neutral) and 2T */
  LineEvaluation lineDouble(final Coordinate t) {
    final GenericFieldElement x2 = t.x.clone().square();
    return line(t, x2.clone().add(x2).add(x2).multiply(t.y.clone().add(t.y).invert()), t.x);
  }

  /** @return the line through T and Q (T != Q, neither neutral) and T + Q */
  LineEvaluation lineAdd(final Coordinate t, final Coordinate q) {
    if (t.x.equals(q.x)) {
      return new LineEvaluation(null, null, new Coordinate(null, null));
    }
    return line(t, q.y.clone().subtract(t.y).multiply(q.x.clone().subtract(t.x).invert()), q.x);
  }

  /** @return the line of slope lambda through T, and the sum T + (x2, .) */
  private LineEvaluation line(final Coordinate t, final GenericFieldElement lambda,
      final GenericFieldElement x2) {
    final GenericFieldElement x3 = lambda.clone().square().subtract(t.x).subtract(x2);
    final GenericFieldElement y3 = lambda.clone().multiply(t.x.clone().subtract(x3)).subtract(t.y);
    // constant coefficient lambda xT - yT, times w^6 = xi for TYPE_D
    final GenericFieldElement c0 = lambda.clone().multiply(t.x).subtract(t.y);
    if (params.type == CurveParams.CurveType.TYPE_D) {
      c0.multiply(params.xi);
    }
    return new LineEvaluation(lambda, c0, new Coordinate(x3, y3));
  }

  /** @return the coordinates of -T (T not neutral) */
  static Coordinate negate(final Coordinate t) {
    return new Coordinate(t.x, t.y.clone().negate());
  }
}
