/*
 * Stand-in for the ASN.1 classes of the JCE provider library, which cannot be had here: a small DER
 * reader and writer written for this project, with only what its key and signature encodings need.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A DER-encoded ASN.1 value: a primitive one with its content bytes, or a constructed one
 * (SEQUENCE, context-specific tag) with its components.
 */
public class ASN1Object {

  /** Universal tags. */
  public static final int INTEGER = 0x02, BIT_STRING = 0x03, OCTET_STRING = 0x04, NULL = 0x05,
      OBJECT_ID = 0x06, SEQUENCE = 0x30;

  private final int tag;
  private final byte[] content;
  private final List<ASN1Object> components = new ArrayList<>();

  /** Creates a primitive value of the given tag and content bytes. */
  public ASN1Object(int tag, byte[] content) {
    this.tag = tag;
    this.content = content.clone();
  }

  /** Creates a constructed value (tag SEQUENCE, or 0xA0 + n for [n]) of the given components. */
  public ASN1Object(int tag, ASN1Object... components) {
    this.tag = tag;
    this.content = null;
    this.components.addAll(List.of(components));
  }

  /** @return an INTEGER */
  public static ASN1Object integer(BigInteger value) {
    return new ASN1Object(INTEGER, value.toByteArray());
  }

  /** @return a BIT STRING with no unused bits */
  public static ASN1Object bitString(byte[] bits) {
    byte[] c = new byte[bits.length + 1];
    System.arraycopy(bits, 0, c, 1, bits.length);
    return new ASN1Object(BIT_STRING, c);
  }

  /** @return an OBJECT IDENTIFIER of the given dotted form */
  public static ASN1Object objectId(String oid) {
    String[] arcs = oid.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      BigInteger arc = new BigInteger(arcs[i]);
      if (i == 1) {
        arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
      }
      for (int s = (arc.bitLength() - 1) / 7 * 7; s >= 0; s -= 7) {
        out.write(arc.shiftRight(s).intValue() & 0x7F | (s > 0 ? 0x80 : 0));
      }
    }
    return new ASN1Object(OBJECT_ID, out.toByteArray());
  }

  /** @return the tag */
  public int getTag() {
    return tag;
  }

  /** @return the number of components of a constructed value */
  public int countComponents() {
    return components.size();
  }

  /** @return the component at the given index of a constructed value */
  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  /**
   * @return the value: a BigInteger for INTEGER, the dotted String for OBJECT IDENTIFIER, the bytes
   *         of a BIT STRING (without the unused-bits count) or of another primitive, null for NULL
   *         and constructed values
   */
  public Object getValue() {
    switch (tag) {
      case INTEGER:
        return new BigInteger(content);
      case BIT_STRING:
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
      case OBJECT_ID:
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (byte b : content) {
          arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
          if (b >= 0) {
            if (sb.length() == 0) {
              int first = Math.min(arc.intValue() / 40, 2);
              sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
            } else {
              sb.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
          }
        }
        return sb.toString();
      default:
        return (content == null || tag == NULL) ? null : content.clone();
    }
  }

  /** @return the DER encoding */
  public byte[] encode() {
    byte[] c = content;
    if (c == null) {
      ByteArrayOutputStream inner = new ByteArrayOutputStream();
      for (ASN1Object o : components) {
        inner.writeBytes(o.encode());
      }
      c = inner.toByteArray();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (c.length < 0x80) {
      out.write(c.length);
    } else {
      byte[] len = BigInteger.valueOf(c.length).toByteArray();
      int skip = (len[0] == 0) ? 1 : 0;
      out.write(0x80 | (len.length - skip));
      out.write(len, skip, len.length - skip);
    }
    out.writeBytes(c);
    return out.toByteArray();
  }

  /**
   * Decodes one DER value that fills the whole array.
   *
   * @throws IOException if the bytes are no such encoding
   */
  public static ASN1Object decode(byte[] der) throws IOException {
    int[] pos = {0};
    ASN1Object o = decode(der, pos, der.length);
    if (pos[0] != der.length) {
      throw new IOException("Trailing bytes");
    }
    return o;
  }

  private static ASN1Object decode(byte[] der, int[] pos, int end) throws IOException {
    try {
      int tag = der[pos[0]++] & 0xFF;
      int len = der[pos[0]++] & 0xFF;
      if (len > 0x80 && len <= 0x83) {
        int n = len & 0x7F;
        len = 0;
        while (n-- > 0) {
          len = (len << 8) | (der[pos[0]++] & 0xFF);
        }
      } else if (len >= 0x80) {
        throw new IOException("Unsupported length");
      }
      int stop = pos[0] + len;
      if (len < 0 || stop > end) {
        throw new IOException("Length exceeds the data");
      }
      if ((tag & 0x20) == 0) {
        byte[] c = new byte[len];
        System.arraycopy(der, pos[0], c, 0, len);
        pos[0] = stop;
        return new ASN1Object(tag, c);
      }
      ASN1Object o = new ASN1Object(tag);
      while (pos[0] < stop) {
        o.components.add(decode(der, pos, stop));
      }
      if (pos[0] != stop) {
        throw new IOException("Component exceeds its parent");
      }
      return o;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IOException("Truncated encoding", e);
    }
  }
}
