package iaik.security.ec.math.common;

/**
 * An immutable pair of two values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Pair<A, B> {

  private final A first;

  private final B second;

  private Pair(final A first, final B second) {
    this.first = first;
    this.second = second;
  }

  /** @return the pair of the two values */
  public static <A, B> Pair<A, B> newInstance(final A first, final B second) {
    return new Pair<>(first, second);
  }

  /** @return the first value */
  public A getFirst() {
    return first;
  }

  /** @return the second value */
  public B getSecond() {
    return second;
  }
}
