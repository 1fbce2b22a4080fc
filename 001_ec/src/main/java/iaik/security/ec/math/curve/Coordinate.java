package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

/**
 * The affine coordinates (x, y) of a point; both are {@code null} for the neutral point.
 */
public final class Coordinate implements Cloneable {

  /** The x-coordinate. */
  final GenericFieldElement x;

  /** The y-coordinate. */
  final GenericFieldElement y;

  Coordinate(final GenericFieldElement x, final GenericFieldElement y) {
    this.x = x;
    this.y = y;
  }

  /** @return the x-coordinate, {@code null} for the neutral point */
  public GenericFieldElement getX() {
    return x;
  }

  /** @return the y-coordinate, {@code null} for the neutral point */
  public GenericFieldElement getY() {
    return y;
  }

  @Override
  public Coordinate clone() {
    return (x == null) ? this : new Coordinate(x.clone(), y.clone());
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof Coordinate)) {
      return false;
    }
    final Coordinate c = (Coordinate) o;
    return (x == null) ? c.x == null : (x.equals(c.x) && y.equals(c.y));
  }

  @Override
  public int hashCode() {
    return (x == null) ? 0 : x.hashCode() ^ y.hashCode();
  }
}
