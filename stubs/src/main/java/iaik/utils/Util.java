/* A small stand-in for the JCE provider library's class of this name, written for this project; not that library's code. */
package iaik.utils;

/** Utilities. */
public final class Util {

  private Util() {}

  /** Returns the JVM's data model, "64" or "32". */
  public static String getJVMDataMode() {
    return System.getProperty("sun.arch.data.model");
  }
}
