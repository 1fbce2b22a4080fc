/* A small stand-in for the JCE provider library's class of this name, written for this project; not that library's code. */
package iaik.security.provider;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/** Provider serving the JDK's SHA digests and "RAW", which returns the bytes fed to it. */
public final class IAIK extends Provider {

  private static final IAIK INSTANCE = new IAIK();

  private IAIK() {
    super("IAIK", "1.0", "Stand-in: JDK SHA digests and RAW");
    for (String name : new String[] {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "RAW"}) {
      putService(new Service(this, "MessageDigest", name, Raw.class.getName(), null, null) {
        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
          return name.equals("RAW") ? new Raw() : MessageDigest.getInstance(name);
        }
      });
    }
  }

  /** Returns the one instance. */
  public static IAIK getInstance() {
    return INSTANCE;
  }

  private static final class Raw extends MessageDigest {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    Raw() {
      super("RAW");
    }

    @Override
    protected void engineUpdate(byte input) {
      data.write(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
      data.write(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
      byte[] result = data.toByteArray();
      data.reset();
      return result;
    }

    @Override
    protected void engineReset() {
      data.reset();
    }
  }
}
