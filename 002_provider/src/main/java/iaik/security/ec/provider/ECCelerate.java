package iaik.security.ec.provider;

import java.security.Provider;
import java.security.Security;

/** The JCA provider of this library; it also keeps the library-wide settings. */
public final class ECCelerate extends Provider {

  private static volatile boolean sideChannelProtection = true;

  private static volatile boolean sp80057Enforced;

  private static volatile OptimizationLevel optimizationLevel = OptimizationLevel.BALANCED;

  private static final ECCelerate INSTANCE = new ECCelerate();

  private ECCelerate() {
    super("IAIK ECCelerate", "5.0", "Elliptic curve cryptography provider");
    put("KeyPairGenerator.EC", "iaik.security.ec.common.ECKeyPairGenerator");
    put("KeyAgreement.ECDH", "iaik.security.ec.common.ECDHKeyAgreement");
    String ecdsa = "iaik.security.ec.ecdsa.ECDSASignature$";
    for (String name : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
      put("Signature." + name + "withECDSA", ecdsa + name + "withECDSA");
    }
    put("Signature.RawECDSA", ecdsa + "RawECDSA");
    put("Alg.Alias.Signature.NONEwithECDSA", "RawECDSA");
    put("Signature.Ed25519", "iaik.security.ec.eddsa.Ed25519Signature");
    put("Alg.Alias.Signature.EdDSA", "Ed25519");
    put("Alg.Alias.Signature.PureEd25519", "Ed25519");
    put("KeyPairGenerator.Ed25519", "iaik.security.ec.common.EdKeyPairGenerator$Ed25519");
    put("KeyPairGenerator.X25519", "iaik.security.ec.common.EdKeyPairGenerator$X25519");
    put("KeyAgreement.X25519", "iaik.security.ec.common.X25519KeyAgreement");
  }

  /** Returns the one instance. */
  public static ECCelerate getInstance() {
    return INSTANCE;
  }

  /** Installs the instance as a JCA provider unless one of its name is installed already. */
  public static void addAsProvider() {
    Security.addProvider(INSTANCE); // does nothing if a provider of this name is installed
  }

  /** Whether side-channel protection is on (default: true). */
  public static boolean isSideChannelProtectionEnabled() {
    return sideChannelProtection;
  }

  /** Turns side-channel protection on or off. */
  public static void setSideChannelProtectionEnabled(boolean enabled) {
    sideChannelProtection = enabled;
  }

  /** Whether the key sizes recommended by NIST SP 800-57 are enforced (default: false). */
  public static boolean areSP80057RecommendationsEnforced() {
    return sp80057Enforced;
  }

  /** Turns enforcing the NIST SP 800-57 recommendations on or off. */
  public static void setSP80057RecommendationsEnforced(boolean enforced) {
    sp80057Enforced = enforced;
  }

  /** Returns the current optimization level. */
  public static OptimizationLevel getOptimizationLevel() {
    return optimizationLevel;
  }

  /** Sets the optimization level. */
  public static void setOptimizationLevel(OptimizationLevel level) {
    optimizationLevel = level;
  }
}
