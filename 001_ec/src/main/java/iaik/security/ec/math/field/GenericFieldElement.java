package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A mutable element of a finite field. The operations work in place and return {@code this}; the
 * argument of an operation stays unchanged, and may be {@code this}.
 */
public abstract class GenericFieldElement implements Cloneable {

  /** Adds {@code e} to this element. */
  public abstract GenericFieldElement add(GenericFieldElement e);

  /** Subtracts {@code e} from this element. */
  public abstract GenericFieldElement subtract(GenericFieldElement e);

  /** Multiplies this element by {@code e}. */
  public abstract GenericFieldElement multiply(GenericFieldElement e);

  /** Squares this element. */
  public abstract GenericFieldElement square();

  /** Inverts this element; zero has no inverse. */
  public abstract GenericFieldElement invert();

  /** Negates this element. */
  public abstract GenericFieldElement negate();

  /** @return whether this element is zero */
  public abstract boolean isZero();

  /**
   * Returns a new element of this field for the given integer (its value in a prime field, its bit
   * polynomial in a binary field, the prime-field value in an extension field).
   */
  public abstract GenericFieldElement newElement(BigInteger value);

  /** @return a new element one of this field */
  public GenericFieldElement getOne() {
    return newElement(BigInteger.ONE);
  }

  /** @return the integer that represents this element in a prime or binary field */
  public BigInteger toBigInteger() {
    throw new UnsupportedOperationException();
  }

  /** Raises this element to the non-negative power {@code e}. */
  public GenericFieldElement exponentiate(BigInteger e) {
    final GenericFieldElement base = clone();
    final GenericFieldElement result = getOne();
    for (int i = e.bitLength() - 1; i >= 0; i--) {
      result.square();
      if (e.testBit(i)) {
        result.multiply(base);
      }
    }
    return set(result);
  }

  /** Sets this element to the value of {@code e} of the same field. */
  abstract GenericFieldElement set(GenericFieldElement e);

  @Override
  public abstract GenericFieldElement clone();
}
