package iaik.security.ec.provider;

/**
 * Addon class for IAIK-ECC that reports the ECCelerate version and gives access to the
 * ECCelerate optimization level.
 * <p>
 * If you want to use ECCelerate manually, please use {@link ECCelerate} instead.
 * </p>
 */
public final class ECCelerateAddon {

  /**
   * Returns a String representation of this Addon.
   * 
   * @return the version string
   */
  @Override
  public String toString() {
    // A fixed literal that has to be edited by hand to track the version.
    return "5.0";
  }

  /**
   * @return the {@link OptimizationLevel} which is currently used
   * @deprecated Use {@link ECCelerate#getOptimizationLevel()} instead.
   */
  @Deprecated
  public static OptimizationLevel getOptimizationLevel() {
    return ECCelerate.getOptimizationLevel();
  }

  /**
   * Set the given {@link OptimizationLevel} for ECCelerate.
   * 
   * @param optimizationLevel the optimization level to use
   * @deprecated Use {@link ECCelerate#setOptimizationLevel(OptimizationLevel)} instead.
   */
  @Deprecated
  public static void setOptimizationLevel(OptimizationLevel optimizationLevel) {
    // This class keeps no level of its own, so a setting made here is the one ECCelerate reports.
    ECCelerate.setOptimizationLevel(optimizationLevel);
  }

  /**
   * Package-private, so only code in this package can create an instance; with the class final,
   * nothing outside can subclass or construct it.
   */
  ECCelerateAddon() {}
}
