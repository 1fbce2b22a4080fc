package iaik.security.ec.provider;

/** The optimization level {@link ECCelerate} keeps. */
public enum OptimizationLevel {
  /** Balances speed and memory; the default. */
  BALANCED,
  /** Favours speed over memory. */
  SPEED
}
