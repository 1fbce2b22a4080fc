package iaik.security.ec.common;

import iaik.security.ec.math.curve.ECPoint;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.util.Arrays;

/**
 * An elliptic curve with its arithmetic and its point encodings. It is a JDK curve, so that JDK code
 * reads the parameters and keys built on it.
 */
public class EllipticCurve extends java.security.spec.EllipticCurve {

  /** The field of a curve: a JDK field that knows its type and makes its elements. */
  public interface Field extends ECField {

    /** @return the type of this field */
    FieldTypes getFieldType();

    /** @return the element of this field that the given integer represents */
    GenericFieldElement newElement(BigInteger value);
  }

  /** A prime field. */
  static final class PrimeField extends ECFieldFp implements Field {

    PrimeField(final BigInteger p) {
      super(p);
    }

    @Override
    public FieldTypes getFieldType() {
      return FieldTypes.PRIME_FIELD;
    }

    @Override
    public GenericFieldElement newElement(final BigInteger value) {
      return new PrimeCharacteristicFieldElement(value, getP());
    }
  }

  /** A binary field in polynomial basis. */
  static final class BinaryField extends ECFieldF2m implements Field {

    BinaryField(final int m, final BigInteger reductionPolynomial) {
      super(m, reductionPolynomial);
    }

    @Override
    public FieldTypes getFieldType() {
      return FieldTypes.BINARY_FIELD;
    }

    @Override
    public GenericFieldElement newElement(final BigInteger value) {
      return new BinaryFieldElement(value, getReductionPolynomial());
    }
  }

  /** The curve that does the arithmetic, built when first needed. */
  private iaik.security.ec.math.curve.EllipticCurve iaikCurve;

  /** On the Ed-family curves: true for RFC 8032's Edwards point encoding, false for RFC 7748's u; else null. */
  Boolean edwards;

  /**
   * Creates the curve of the given field and coefficients: y^2 = x^3 + ax + b over a prime field,
   * y^2 + xy = x^3 + ax^2 + b over a binary field.
   *
   * @param field the field
   * @param a     the first coefficient
   * @param b     the second coefficient
   */
  public EllipticCurve(final Field field, final BigInteger a, final BigInteger b) {
    super(field, a, b);
  }

  /** @return the given curve if it is one of this class, else the curve of the same values */
  static EllipticCurve getCurve(final java.security.spec.EllipticCurve curve) {
    if (curve instanceof EllipticCurve) {
      return (EllipticCurve) curve;
    }
    final ECField f = curve.getField();
    final Field field = (f instanceof ECFieldF2m)
        ? new BinaryField(f.getFieldSize(), ((ECFieldF2m) f).getReductionPolynomial())
        : new PrimeField(((ECFieldFp) f).getP());
    return new EllipticCurve(field, curve.getA(), curve.getB());
  }

  @Override
  public Field getField() {
    return (Field) super.getField();
  }

  /** @return the curve that does the arithmetic */
  public synchronized iaik.security.ec.math.curve.EllipticCurve getIAIKCurve() {
    if (iaikCurve == null) {
      final Field f = getField();
      final GenericFieldElement zero = f.newElement(BigInteger.ZERO);
      final GenericFieldElement a = f.newElement(getA());
      if (f.getFieldType() == FieldTypes.BINARY_FIELD) {
        iaikCurve = new iaik.security.ec.math.curve.EllipticCurve(f.newElement(BigInteger.ONE), a, zero,
            f.newElement(getB()));
      } else {
        iaikCurve = new iaik.security.ec.math.curve.EllipticCurve(zero, zero, a, f.newElement(getB()));
      }
    }
    return iaikCurve;
  }

  /** Sets the generator that {@link #multiplyGenerator} multiplies. */
  public void setGenerator(final java.security.spec.ECPoint generator) {
    getIAIKCurve().setGenerator(iaikCurve.newPoint(generator));
  }

  /** @return k times the generator */
  public java.security.spec.ECPoint multiplyGenerator(final BigInteger k) {
    return getIAIKCurve().getGenerator().multiplyPoint(k).toECPoint();
  }

  /** @return k times the generator, computed with a side-channel protected ladder */
  public java.security.spec.ECPoint secureMultiplyGenerator(final BigInteger k) {
    return getIAIKCurve().getGenerator().secureMultiplyPoint(k).toECPoint();
  }

  /** @return k times the point p */
  public java.security.spec.ECPoint multiplyPoint(final java.security.spec.ECPoint p, final BigInteger k) {
    return getIAIKCurve().newPoint(p).multiplyPoint(k).toECPoint();
  }

  /** @return the sum of the points p and q */
  public java.security.spec.ECPoint addPoint(final java.security.spec.ECPoint p,
      final java.security.spec.ECPoint q) {
    return getIAIKCurve().newPoint(p).addPoint(iaikCurve.newPoint(q)).toECPoint();
  }

  /** @return whether the point is a finite point of this curve */
  public boolean containsPoint(final java.security.spec.ECPoint p) {
    if (p == java.security.spec.ECPoint.POINT_INFINITY) {
      return false;
    }
    final ECPoint q = getIAIKCurve().newPoint(p);
    // coordinates must be field elements already, not values that reduce to them
    return q.toECPoint().equals(p) && iaikCurve.containsCoordinate(q.coordinate);
  }

  /** @return the byte length of a field element */
  int getFieldByteLength() {
    return (getField().getFieldSize() + 7) >>> 3;
  }

  /**
   * Encodes the point as SEC 1 defines it.
   *
   * @param p       the point
   * @param encoder the encoding
   * @return the encoded point
   */
  public byte[] encodePoint(final java.security.spec.ECPoint p, final PointEncoders encoder) {
    if (edwards != null) {
      return encodePoint(p);
    }
    final int len = getFieldByteLength();
    final byte[] x = Util.toByteArray(p.getAffineX(), len);
    if (encoder == PointEncoders.COMPRESSED) {
      final boolean bit;
      if (getField().getFieldType() == FieldTypes.BINARY_FIELD) {
        // the bit of y / x; 0 for x = 0
        final ECPoint q = getIAIKCurve().newPoint(p);
        final GenericFieldElement px = q.coordinate.getX();
        bit = !px.isZero() && q.coordinate.getY().clone().multiply(px.clone().invert()).toBigInteger().testBit(0);
      } else {
        bit = p.getAffineY().testBit(0);
      }
      final byte[] result = new byte[len + 1];
      result[0] = (byte) (bit ? 3 : 2);
      System.arraycopy(x, 0, result, 1, len);
      return result;
    }
    final byte[] result = new byte[2 * len + 1];
    result[0] = 4;
    System.arraycopy(x, 0, result, 1, len);
    System.arraycopy(Util.toByteArray(p.getAffineY(), len), 0, result, len + 1, len);
    return result;
  }

  /**
   * Decodes a point encoded as SEC 1 defines it.
   *
   * @param data the encoded point
   * @return the point
   * @throws IllegalArgumentException if the data is no encoding of a point of this curve
   */
  public java.security.spec.ECPoint decodePoint(final byte[] data) {
    if (edwards != null) {
      return decodePoint(data, data.length);
    }
    final int len = getFieldByteLength();
    final BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 1, Math.min(data.length, len + 1)));
    final java.security.spec.ECPoint p;
    if (data[0] == 4 && data.length == 2 * len + 1) {
      p = new java.security.spec.ECPoint(x, new BigInteger(1, Arrays.copyOfRange(data, len + 1, data.length)));
    } else if ((data[0] == 2 || data[0] == 3) && data.length == len + 1) {
      p = decompress(x, data[0] == 3);
    } else {
      throw new IllegalArgumentException("Invalid point encoding");
    }
    if (p == null || !containsPoint(p)) {
      throw new IllegalArgumentException("Point not on the curve");
    }
    return p;
  }

  /** @return the 32-byte encoding of the point on an Ed-family curve: RFC 8032's, or RFC 7748's u */
  public byte[] encodePoint(final java.security.spec.ECPoint p) {
    return Curve25519.encode(p, edwards);
  }

  /**
   * Decodes the first {@code length} bytes on an Ed-family curve (RFC 8032, or RFC 7748's u with either v).
   *
   * @throws IllegalArgumentException if they are no encoding of a point of this curve
   */
  public java.security.spec.ECPoint decodePoint(final byte[] data, final int length) {
    return Curve25519.decode(data, length, edwards);
  }

  /** @return the point of this curve with the given x and bit of y (see {@link #encodePoint}), or null */
  private java.security.spec.ECPoint decompress(final BigInteger x, final boolean bit) {
    final Field f = getField();
    final GenericFieldElement fx = f.newElement(x);
    final GenericFieldElement y;
    if (f.getFieldType() == FieldTypes.BINARY_FIELD) {
      if (fx.isZero()) {
        // y = sqrt(b) = b^(2^(m-1))
        y = f.newElement(getB()).exponentiate(BigInteger.ONE.shiftLeft(f.getFieldSize() - 1));
      } else {
        // y = xz with z^2 + z = x + a + b x^-2 and the bit of z
        final BinaryFieldElement z = ((BinaryFieldElement) fx.clone().square().invert()
            .multiply(f.newElement(getB())).add(fx).add(f.newElement(getA()))).solveQuadratic();
        if (z == null) {
          return null;
        }
        if (z.toBigInteger().testBit(0) != bit) {
          z.add(z.getOne());
        }
        y = z.multiply(fx);
      }
    } else {
      // y^2 = x^3 + ax + b
      y = ((PrimeCharacteristicFieldElement) fx.clone().square().add(f.newElement(getA())).multiply(fx)
          .add(f.newElement(getB()))).sqrt();
      if (y == null) {
        return null;
      }
      if (y.toBigInteger().testBit(0) != bit) {
        y.negate();
      }
    }
    return new java.security.spec.ECPoint(x, y.toBigInteger());
  }
}
