/*
 * Connects the SSL layer's crypto hooks to the ECCelerate JCA provider for elliptic-curve, Edwards
 * and "x"-named curves. A static initializer maps normalized curve parameters to TLS named curves,
 * and the key-to-curve lookups (getCurve, checkIfOnSameCurve, getAlgorithmName) depend on that
 * map. Keys from any provider are first converted to ECCelerate key objects by toAbstractPublicKey
 * or toAbstractPrivateKey, and curve, field type and point format are read from those objects.
 * Signature, key agreement and key pair generator requests with EC or Ed style names go to
 * ECCelerate, and all other names go to the superclass. Point encoding and decoding follow the
 * peer's negotiated curves and point formats, and throw when the peer sends a compressed point it
 * did not announce.
 */
package iaik.security.ssl;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EdStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ssl.SupportedEllipticCurves.NamedCurve;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.KeyAgreement;

/**
 * Implementation of the IAIK Elliptic Curve Provider. The key objects created
 * are instances of the ECPublicKey, and ECPrivateKey classes.
 */
public class ECCelerateProvider extends IaikProvider
{
  /**
   * This is the standard default elliptic curve over a prime field.
   */
  public static final String EC_DEFAULT_PRIME = "secp256r1";
  /**
   * This is the standard default elliptic curve over a characteristic two field.
   */
  public static final String EC_DEFAULT_BINARY = "sect283k1";


  /**
   * Filled only by the static initializer and read by getCurve and checkIfOnSameCurve. For an "x"
   * curve, both its Ed parameters and its plain parameters can map to the same named curve. A
   * lookup only hits if the key's parameters equal a stored spec, so keys on curves missing from
   * the registry resolve to null.
   */
  private static final HashMap<ECParameterSpec,SupportedEllipticCurves.NamedCurve> curvesByParams = new HashMap<ECParameterSpec,SupportedEllipticCurves.NamedCurve>(20);

  /**
   * Holds the curves whose plain parameters resolved and converted. The add happens only in the
   * EC-params branch, so an "x" curve with only Ed parameters is never listed here and
   * isNamedCurveSupported will reject it.
   */
  private static final Vector<SupportedEllipticCurves.NamedCurve> registeredCurves = new Vector<SupportedEllipticCurves.NamedCurve>(20);

  static {
    // Null entries in the registry are skipped. Each curve is handled on its own, so a failure on
    // one curve does not stop the loop.
    for (SupportedEllipticCurves.NamedCurve curve : SupportedEllipticCurves.getAllRegisteredNamedCurves()) {

      if (curve != null) {
        String name = curve.getName();

        ECParameterSpec params = null, edParams = null;
        // The Ed parameter name is "Ed" followed by the curve name without its leading "x". For
        // example, a name "xN" is looked up as "EdN".
        if (name.startsWith("x")) {
          // if curve name starts with "x" add Ed-params to curvesByParams:
          try {
            edParams = getParametersByName("Ed" + name.substring(1));
            if (edParams != null) {
              // The spec is passed through ECParameterSpec.getParameterSpec before it is stored.
              // Any Throwable here is swallowed, so that curve simply gets no Ed entry.
              params = ECParameterSpec.getParameterSpec(edParams);
              curvesByParams.put(params, curve);
            }
          } catch (Throwable t) {
          }
        }
        // always add EC-params to curvesByParams:
        params = getParametersByName(name);
        // A null result means neither the EC factory nor the Ed factory knows the name, so the
        // curve is left out of both collections.
        if (params != null) {
          try {
            params = ECParameterSpec.getParameterSpec(params);
            curvesByParams.put(params, curve);
            registeredCurves.addElement(curve);
          } catch (Throwable t) {
          }
        }
      }
    }// for
  }


  /**
   * Bit mask of point encodings from PointEncoders.getSupportedEncodings. It is fetched lazily on
   * the first compressed-format query in isPointFormatSupported and reused after that.
   */
  private Byte supportedEncodings;

  /**
   * Called only after a point that is not uncompressed has been seen or chosen. It returns
   * normally when the compression is acceptable and throws otherwise, so callers either let the
   * exception propagate or turn it into false.
   */
  private final static void checkPeerPointFormat (boolean binaryCurve,
                                                  SupportedPointFormats supported)
                                        throws Exception
  {
    if (supported == null && binaryCurve) {
      // if no supported point formats are defined only compressed prime
      // encoding is allowed
      throw new Exception ("Peer used compressed point format although not requested!");
    }

    // With a list present, it must contain the compressed variant that matches the field type. For
    // example, a binary curve with the list {uncompressed, compressed prime} throws because
    // compressed char2 is absent.
    if (supported != null) {
      if (binaryCurve) {
        if (supported.getPointFormat(SupportedPointFormats.PF_COMPRESSED_CHAR2.getID()) == null) {
          throw new Exception ("Peer used compressed char2 point format although not requested!");
        }
      } else {
        if (supported.getPointFormat(SupportedPointFormats.PF_COMPRESSED_PRIME.getID()) == null) {
          throw new Exception ("Peer used compressed prime point format although not requested!");
        }
      }
    }
  }

  /**
   * Only the exact algorithm name "EdDSA" takes the Ed path; every other name goes through
   * ECKeyFactory. If the factory rejects the key, its encoded form is parsed directly, and a parse
   * failure is wrapped in a plain Exception that callers such as getCurve catch.
   */
  private final static AbstractECPublicKey toAbstractPublicKey (PublicKey key)
                                                    throws Exception
  {
    AbstractECPublicKey abstractKey;
    
    if (key.getAlgorithm().equals("EdDSA")) {
      try {
        abstractKey = EdKeyFactory.translateKey(key);
      } catch (InvalidKeyException ine) {
        try {
          abstractKey = new EdPublicKey(key.getEncoded());
        } catch (Exception ioExc) {
          throw new Exception("Error parsing ED public key: "+ioExc);
        }
      }
    } else {
      try {
        abstractKey = (ECPublicKey) ECKeyFactory.translateKey(key);
      } catch (InvalidKeyException ine) {
        try {
          abstractKey = new ECPublicKey(key.getEncoded());
        } catch (Exception ioExc) {
          throw new Exception("Error parsing EC public key: "+ioExc);
        }
      }
    }
    
    return abstractKey;
  }

  private final static AbstractECPrivateKey toAbstractPrivateKey (PrivateKey key)
                                                     throws Exception
  {
    AbstractECPrivateKey abstractKey;

    // Unlike the public-key variant, any algorithm name starting with "Ed" takes the Ed path, for
    // example "EdDSA" or a curve-specific Ed name.
    if (key.getAlgorithm().startsWith("Ed")) {
      try {
        abstractKey = EdKeyFactory.translateKey(key);
      } catch (InvalidKeyException ine) {
        try {
          abstractKey = new EdPrivateKey(key.getEncoded());
        } catch (Exception ioExc) {
          throw new Exception("Error parsing ED private key: "+ioExc);
        }
      }
    } else {
      try {
        abstractKey = (ECPrivateKey) ECKeyFactory.translateKey(key);
      } catch (InvalidKeyException ine) {
        try {
          abstractKey = new ECPrivateKey(key.getEncoded());
        } catch (Exception ioExc) {
          throw new Exception("Error parsing EC private key: "+ioExc);
        }
      }
    }
    
    return abstractKey;
  }


  /**
   * Create an instance of the Elliptic Curve Provider.
   */
  public ECCelerateProvider ()
  {
    // ECCelerate is registered with the JCA only if no provider named "IAIK ECCelerate" is
    // present. The second check then confirms that registration worked, and if it did not,
    // construction fails with a RuntimeException.
    if (Security.getProvider("IAIK ECCelerate") == null) {
      iaik.security.ec.provider.ECCelerate.addAsProvider();
    }

    if (Security.getProvider("IAIK ECCelerate") == null) {
      System.err.println("Could not add ECC provider! IAIK ECCelerate crypto provider not installed!");
      throw new RuntimeException("Could not add ECC provider! IAIK ECCelerate crypto provider not installed!");
    }
  }

  /* (non-Javadoc)
   * @see iaik.security.ssl.IaikProvider#getSignature(java.lang.String, int, java.security.Key, java.security.SecureRandom)
   */
  protected Signature getSignature (String algorithm,
                                    int mode,
                                    Key key,
                                    SecureRandom random)
                      throws Exception
  {
    Signature signature = null;
    // A "Raw" name reaches this branch only if it also contains "ECDSA". When such a name comes
    // with an Ed key it is replaced by "EdDSA"; for example, "RawECDSA" with an EdDSA key becomes
    // "EdDSA".
    if (algorithm.indexOf("ECDSA") != -1 || algorithm.startsWith("Ed") || algorithm.startsWith("PureEd")) {
      if (algorithm.startsWith("Raw") && (key != null) && key.getAlgorithm().startsWith("Ed")) {
        algorithm = "EdDSA";
      }
      // The provider instance is passed directly, so the lookup does not depend on provider order.
      // Modes other than 1 and 2 return an uninitialized Signature, and random is not used in this
      // branch.
      signature = Signature.getInstance(algorithm, iaik.security.ec.provider.ECCelerate.getInstance());
      // mode 1: sign, mode 2: verify
      if (mode == 1) {
        signature.initSign((PrivateKey)key);
      } else if (mode == 2) {
        signature.initVerify((PublicKey)key);
      }
    } else {
      signature = super.getSignature(algorithm, mode, key, random);
    }

    return signature;
  }

  /* (non-Javadoc)
   * @see iaik.security.ssl.IaikProvider#getKeyAgreement(java.lang.String, int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  public KeyAgreement getKeyAgreement (String algorithm,
                                       int mode,
                                       Key peerKey,
                                       AlgorithmParameterSpec parameterSpec,
                                       SecureRandom random)
                      throws Exception
  {
    KeyAgreement keyAgreement = null;

    // The name actually requested is resolved by getAlgorithmName. It may replace the given name
    // with the Ed spec's algorithm name or with the uppercased "x" curve name of peerKey, and
    // otherwise it keeps the given name.
    if (algorithm.equals("ECDH") || algorithm.startsWith("X")) {
      keyAgreement = KeyAgreement.getInstance(getAlgorithmName(algorithm, peerKey, parameterSpec),
                                              iaik.security.ec.provider.ECCelerate.getInstance());

      // mode 0: do not initialize
      if (mode != 0) {
        // The key passed in as peerKey is the one given to init. Whether a spec is passed depends
        // only on parameterSpec being non-null.
        if (parameterSpec == null) {
          keyAgreement.init(peerKey, random);
        } else {
          keyAgreement.init(peerKey, parameterSpec, random);
        }
      }
    } else {
      keyAgreement = super.getKeyAgreement(algorithm, mode, peerKey, parameterSpec, random);
    }

    return keyAgreement;
  }

  /**
   * ECKeyFactory decides whether the key is an EC key. If it throws InvalidKeyException, the
   * superclass computes the length, so length is always assigned before it is returned.
   */
  public int getKeyLength (PublicKey key)
  {
    int length = -1;
    try {
      AbstractECPublicKey eckey = ECKeyFactory.translateKey(key);
      
      length = eckey.getKeyLength();
    } catch (InvalidKeyException ine) {
      length = super.getKeyLength(key);
    }
    
    return length;
  }

  /**
   * Private-key counterpart of the method above, with the same fallback to the superclass for
   * non-EC keys.
   */
  public int getKeyLength (PrivateKey key)
  {
    int length = -1;
    try {
      AbstractECPrivateKey eckey = ECKeyFactory.translateKey(key);
      
      length = eckey.getKeyLength();
    } catch (InvalidKeyException ine) {
      length = super.getKeyLength(key);
    }
    
    return length;
  }

  /**
   * The peer's list is walked in order and the first entry usable for this field wins.
   * Uncompressed, or compressed prime on a prime curve, gives uncompressed; compressed char2 on a
   * binary curve gives compressed; mismatched entries are skipped. For example, a binary curve
   * with {compressed prime, compressed char2, uncompressed} gets compressed. A null list or no
   * match keeps uncompressed.
   */
  public byte[] encodeECPublicKey (PublicKey key, SupportedPointFormats supported)
                        throws Exception
  {
    PointEncoders encoder;
    // default is uncompressed:
    encoder = PointEncoders.UNCOMPRESSED;
    
    AbstractECPublicKey abstractKey = toAbstractPublicKey(key);
    
    ECPoint w = abstractKey.getW();
    EllipticCurve curve = abstractKey.getParams().getCurve();
    byte[] encoded;

    if (supported != null) {
      SupportedPointFormats.ECPointFormat[] formats = supported.getPointFormatList();
      boolean isChar2 = (curve.getField().getFieldType() == FieldTypes.BINARY_FIELD);
      for (int i = 0; i < formats.length; ++i) {
        int formatID = formats[i].getID();
        if (formatID == SupportedPointFormats.PF_UNCOMPRESSED.getID()) {
          encoder = PointEncoders.UNCOMPRESSED;
          break;
        }
        if (formatID == SupportedPointFormats.PF_COMPRESSED_PRIME.getID()) {
          if (!isChar2) {
            // prime curves are always sent uncompressed
            encoder = PointEncoders.UNCOMPRESSED;
            break;
          } else {
            continue;
          }
        }
        if (formatID == SupportedPointFormats.PF_COMPRESSED_CHAR2.getID()) {
          if (isChar2) {
            encoder = PointEncoders.COMPRESSED;
            break;
          } else {
            continue;
          }
        }
      }
    }

    // Only a failed compressed encoding is retried uncompressed. An exception from uncompressed
    // encoding, first try or retry, propagates to the caller.
    try {
      encoded = curve.encodePoint(w, encoder);
    } catch (Exception exc) {
      // compression failed: fall back to uncompressed encoding,
      // any other failure is raised
      if (encoder == PointEncoders.COMPRESSED) {
        encoder = PointEncoders.UNCOMPRESSED;
        encoded = curve.encodePoint(w, encoder);
      } else {
        throw exc;
      }
    }
    
    return encoded;
  }
  
  /**
   * Decodes the server's point on the named curve it chose. The name must resolve through
   * getParametersByName. When supportedCurves is given, the curve must be in it, or the
   * arbitrary-explicit entry matching its field type must be listed.
   */
  public PublicKey decodeECPublicKey (byte[] encodedPointBytes,
                                      NamedCurve curve,
                                      SupportedPointFormats supported,
                                      SupportedEllipticCurves supportedCurves)
                   throws Exception
  {
    String curveName = curve.getName();
    ECParameterSpec params = getParametersByName(curveName);
    boolean isChar2;
    {
      EllipticCurve jcurve = params.getCurve();
      isChar2 = (jcurve.getField().getFieldType() == FieldTypes.BINARY_FIELD);
    }
    if (supportedCurves != null) {
      boolean accepted;
      if (supportedCurves.getCurve(curve.getID()) != null) {
        // all ok
        accepted = true;
      } else {
        // check for explicit curve:
        if (isChar2) {
          accepted = (supportedCurves.getCurve(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2.getID()) != null);
        } else {
          accepted = (supportedCurves.getCurve(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME.getID()) != null);
        }
      }
      if (!accepted) {
        throw new Exception ("Server selected not supported curve: " + curve);
      }
    }

    // For curves not named with "x", a first byte other than 0x04 marks a compressed point, which
    // the peer must have announced. "x" curves skip this check.
    if (!curveName.startsWith("x")) {
      boolean uncompressed = (encodedPointBytes[0] == 0x04);
      if (!uncompressed) {
        checkPeerPointFormat(isChar2, supported);
      }
    }

    EllipticCurve jcurve = params.getCurve();

    ECPoint publicPoint = jcurve.decodePoint(encodedPointBytes);

    PublicKey publicKey = null;

    // The cast requires that the lookup for an "x" name returned an EdParameterSpec.
    if (curveName.startsWith("x")) {
      EdParameterSpec edKeyParams = (EdParameterSpec)params;
      publicKey = new EdPublicKey(edKeyParams, publicPoint);
    } else {
      publicKey = new ECPublicKey(params, publicPoint);
    }
    
    return publicKey;
  }

  /**
   * Decodes the peer's point on the same curve as our private key. Ed keys skip the format check
   * because their compact encoding cannot be told apart from uncompressed by its first byte. Even
   * so, decodePoint runs for both key kinds, so malformed Ed bytes still throw.
   */
  public PublicKey decodeECPublicKey (byte[] encoded,
                                      PrivateKey key,
                                      SupportedPointFormats supported)
                   throws Exception
  {
    AbstractECPrivateKey abstractKey = toAbstractPrivateKey(key);

    PublicKey publicKey;

    ECParameterSpec params = abstractKey.getParams();
    EllipticCurve curve = params.getCurve();

    // Ed-compact encoding cannot be distinguished from uncompressed:
    if (!(abstractKey instanceof EdPrivateKey)) {
      // do needed checks
      boolean uncompressed = (encoded[0] == 0x04);
      if (!uncompressed) {
        boolean binaryCurve = (curve.getField().getFieldType() == FieldTypes.BINARY_FIELD);
        checkPeerPointFormat(binaryCurve, supported);
      }
    }

    ECPoint publicPoint = curve.decodePoint(encoded);

    // An Ed key is built from the raw encoded bytes, while an EC key uses the decoded point.
    if (abstractKey.getAlgorithm().startsWith("Ed")) {
      publicKey = new EdPublicKey(((EdParameterSpec)params), encoded);
    } else {
      publicKey = new ECPublicKey(params, publicPoint);
    }

    return publicKey;
  }

  /**
   * Makes a pair on the same curve as the given public key. getAlgorithmName starts from "EC" and
   * may return the Ed spec's algorithm name or an "x" curve's uppercased name instead. The
   * SecureRandom is chosen to match the security strength derived from the group order.
   */
  public KeyPair generateECKeyPair (PublicKey key) throws Exception
  {
    AbstractECPublicKey abstractKey = toAbstractPublicKey(key);
    ECParameterSpec params = abstractKey.getParams();

    KeyPairGenerator keyGen =
          KeyPairGenerator.getInstance(this.getAlgorithmName("EC", key, params),
                                       iaik.security.ec.provider.ECCelerate.getInstance());

    SecurityStrength securityStrength = SecurityStrength.getSecurityStrength(params.getOrder());
    SecureRandom secureRandom = SecurityStrength.getSecureRandom(securityStrength);
    keyGen.initialize(params, secureRandom);

    return keyGen.generateKeyPair();
  }


  /**
   * Uses the first curve in the peer's list whose parameters resolve. For example, with a list
   * whose first entry does not resolve and whose second is secp384r1, the pair is made on
   * secp384r1. If none resolves, it throws.
   */
  public KeyPair generateECKeyPair (SupportedEllipticCurves supportedCurves,
                                    SupportedPointFormats supportedPointFormats)
                   throws Exception
  {
    NamedCurve[] curves = null;

    if (supportedCurves != null) {
      curves = supportedCurves.getEllipticCurveList();
    }

    ECParameterSpec params = null;

    String algName = null;

    // Without a curve list, only the first advertised point format matters. Compressed char2 first
    // selects the default binary curve; anything else, or no format list at all, selects the
    // default prime curve.
    if (curves == null) {
      // no elliptic curves negotiated => choose a curve that suits
      // the peer's point formats
      boolean binaryCurve = false;
      if (supportedPointFormats != null) {
        SupportedPointFormats.ECPointFormat[] formats = supportedPointFormats.getPointFormatList();
        if (formats != null && formats[0].getID() == SupportedPointFormats.PF_COMPRESSED_CHAR2.getID()) {
          binaryCurve = true;
        }
      }
      if (binaryCurve) {
        curves = new SupportedEllipticCurves.NamedCurve[] { SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2 };
      } else {
        curves = new SupportedEllipticCurves.NamedCurve[] { SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME };
      }
    }

    String curveName = null;
    NamedCurve curve = null;
    for (int c = 0; c < curves.length; ++c) {
      curve = curves[c];

      // Arbitrary-explicit entries are mapped to the default curves, so an explicit binary request
      // generates on sect283k1.
      if (curve.equals(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME)) {
        // explicit prime curves: use the default prime curve
        curveName = EC_DEFAULT_PRIME;
      } else if (curve.equals(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2)) {
        // explicit binary curves: use the default binary curve
        curveName = EC_DEFAULT_BINARY;
      } else {
        curveName = curve.getName();
      }
      params = getParametersByName(curveName);
      if (params != null) {
        break;
      }
    }

    if (params == null) {
      throw new Exception("Requested curves not supported!");
    }

    algName = "EC";
    // "x" curves need a generator named after the curve, so for example "xN" becomes "XN". All
    // other curves use "EC".
    if (curveName.startsWith("x")) {
      algName = curveName.toUpperCase(java.util.Locale.US);
    }

    KeyPairGenerator keyGen =
      KeyPairGenerator.getInstance(algName, iaik.security.ec.provider.ECCelerate.getInstance());

    SecurityStrength securityStrength = SecurityStrength.getSecurityStrength(params.getOrder());
    SecureRandom secureRandom = SecurityStrength.getSecureRandom(securityStrength);
    keyGen.initialize(params, secureRandom);

    return keyGen.generateKeyPair();
  }

  public KeyPair generateECKeyPair (String algName) throws Exception
  {
    // algName serves both as the curve name for parameter lookup and as the generator algorithm
    // name. It must therefore satisfy both lookups, or one of them throws.
    ECParameterSpec params = getParametersByName(algName);
    if (params == null) {
      throw new NoSuchAlgorithmException(algName+" not supported!");
    }

    KeyPairGenerator keyGen =
      KeyPairGenerator.getInstance(algName, iaik.security.ec.provider.ECCelerate.getInstance());

    SecurityStrength securityStrength = SecurityStrength.getSecurityStrength(params.getOrder());
    SecureRandom secureRandom = SecurityStrength.getSecureRandom(securityStrength);
    keyGen.initialize(params, secureRandom);

    return keyGen.generateKeyPair();
  }

  /* (non-Javadoc)
   * @see iaik.security.ssl.IaikProvider#getKeyPairGenerator(java.lang.String)
   */
  protected KeyPairGenerator getKeyPairGenerator (String algorithm)
                             throws Exception
  {
    KeyPairGenerator keyGen = null;

    // The prefix test uses the uppercased name for "EC" and "ED" but the original name for a
    // lowercase "x". "ED"-prefixed names keep their original case, while the others are requested
    // uppercased; for example, "Ed25519" stays as it is and "xN" becomes "XN".
    String algName = algorithm.toUpperCase(java.util.Locale.US);
    if (algName.startsWith("EC") || algName.startsWith("ED") || algorithm.startsWith("x")) {
      if (algName.startsWith("ED")) {
        algName = algorithm;
      }
      keyGen = KeyPairGenerator.getInstance(algName, iaik.security.ec.provider.ECCelerate.getInstance());
    } else {
      keyGen = super.getKeyPairGenerator(algorithm);
    }

    return keyGen;
  }

  /**
   * Get the EC-Parameter-Spec for the given curve name.
   * @param curveName
   * @return the parameter-spec or null
   */
  private final static ECParameterSpec getParametersByName (String curveName)
  {
    // The EC factory is tried first. Only the Ed fallback receives "x" names uppercased, and the
    // result is null when neither factory knows the name.
    ECParameterSpec param = ECStandardizedParameterFactory.getParametersByName(curveName);
    if (param == null) {
      if (curveName.startsWith("x")) {
        curveName = curveName.toUpperCase(java.util.Locale.US);
      }
      param = EdStandardizedParameterFactory.getParametersByName(curveName);
    }
    return param;
  }

  public NamedCurve getCurve (PublicKey key)
  {
    NamedCurve curve = null;
    
    try {
      AbstractECPublicKey ecKey = toAbstractPublicKey(key);
      // The result is null when the key cannot be converted or its parameters are not in
      // curvesByParams.
      curve = curvesByParams.get(ecKey.getParams());
    } catch (Exception ine) {
      // not an EC key: return null
    }

    return curve;
  }

  public String getCurveName (PublicKey key)
  {
    String name = null;

    NamedCurve curve = getCurve(key);
    if (curve != null) {
      name = curve.getName();
    }

    return name;
  }

  public NamedCurve getCurve (PrivateKey key)
  {
    NamedCurve curve = null;
    
    try {
      AbstractECPrivateKey ecKey = toAbstractPrivateKey(key);
      // Private-key counterpart of the lookup above. A null key makes toAbstractPrivateKey throw,
      // the exception is caught, and null is returned.
      curve = curvesByParams.get(ecKey.getParams());
    } catch (Exception ine) {
      // not an EC key: return null
    }

    return curve;
  }

  public String getCurveName (PrivateKey key)
  {
    String name = null;

    NamedCurve curve = getCurve(key);
    if (curve != null) {
      name = curve.getName();
    }

    return name;
  }

  private NamedCurve getKeyCurve (Key key)
  {
    // Any key that is not a PublicKey, including null, goes to the private-key lookup, which
    // returns null for it.
    return (key instanceof PublicKey) ?
        getCurve((PublicKey) key) :
        getCurve((PrivateKey) key);
  }

  private String getKeyCurveName (Key key)
  {
    String name = null;

    NamedCurve curve = getKeyCurve(key);
    if (curve != null) {
      name = curve.getName();
    }

    return name;
  }

  public SupportedPointFormats.ECPointFormat getECPointFormat (PublicKey key)
  {
    SupportedPointFormats.ECPointFormat bestFormat = null;
    try {
      AbstractECPublicKey eckey = toAbstractPublicKey(key);
      // Ed keys always report uncompressed. The returned formats are clones, so callers cannot
      // change the shared constants.
      if (eckey instanceof EdPublicKey) {
        bestFormat = (SupportedPointFormats.ECPointFormat) SupportedPointFormats.PF_UNCOMPRESSED.clone();
      } else {
        // Reads the first byte of the second component of the key's ASN.1 structure. A value of 4
        // marks an uncompressed point; any exception while reading makes the method return null.
        boolean uncompressed = ((byte[]) eckey.toASN1Object().getComponentAt(1).getValue())[0] == 4;
        if (!uncompressed) {
          // encoding is compressed:
          boolean isChar2 = (eckey.getParams().getCurve().getField().getFieldType() == FieldTypes.BINARY_FIELD);
          if (isChar2) {
            bestFormat = (SupportedPointFormats.ECPointFormat) SupportedPointFormats.PF_COMPRESSED_CHAR2.clone();
          } else {
            bestFormat = (SupportedPointFormats.ECPointFormat) SupportedPointFormats.PF_COMPRESSED_PRIME.clone();
          }
        } else {
          bestFormat = (SupportedPointFormats.ECPointFormat) SupportedPointFormats.PF_UNCOMPRESSED.clone();
        }
      }
    } catch (Exception exc) {
      // could not proceed return null then
    }

    return bestFormat;
  }

  public boolean isBinary (PublicKey key) throws Exception
  {
    AbstractECPublicKey eckey = toAbstractPublicKey(key);
    boolean binary = (eckey.getParams().getCurve().getField().getFieldType() == FieldTypes.BINARY_FIELD);

    return binary;
  }

  public boolean checkIfOnSameCurve (PublicKey key1, PublicKey key2)
  {
    boolean onSameCurve = false;

    try {
      ECParameterSpec params1 = toAbstractPublicKey(key1).getParams();
      ECParameterSpec params2 = toAbstractPublicKey(key2).getParams();

      boolean comparedWithOID = false;
      // OIDs are compared only when both keys have one. Otherwise the parameters are looked up in
      // curvesByParams.
      String oid1 = params1.getOID();
      if (oid1 != null) {
        String oid2 = params2.getOID();
        if (oid2 != null) {
          onSameCurve = oid1.equals(oid2);
          comparedWithOID = true;
        }
      }

      if (!comparedWithOID) {
        NamedCurve curve1 = curvesByParams.get(params1);
        NamedCurve curve2 = curvesByParams.get(params2);

        // If the first curve is unmapped, curve1 is null and the exception raised here is caught,
        // so the result is false.
        onSameCurve = curve1.equals(curve2);
      }
    } catch (Exception exc) {
      // just return false ...
    }
    return onSameCurve;
  }

  public boolean isPointFormatSupported (SupportedPointFormats.ECPointFormat format)
  {
    boolean supported = true;

    // Uncompressed is always supported. The compressed formats depend on ECCelerate reporting the
    // COMPRESSED encoding bit, and any other format is unsupported.
    if (!format.equals(SupportedPointFormats.PF_UNCOMPRESSED)) {
      supported = false;
      if (format.equals(SupportedPointFormats.PF_COMPRESSED_PRIME) ||
          format.equals(SupportedPointFormats.PF_COMPRESSED_CHAR2)) {

        if (this.supportedEncodings == null) {
          this.supportedEncodings = PointEncoders.getSupportedEncodings();
        }

        supported = ((supportedEncodings.byteValue() & PointEncoders.COMPRESSED.getEncoding()) != 0);
      }
    }

    return supported;
  }

  public boolean isNamedCurveSupported (NamedCurve namedCurve)
  {
    // The explicit entries are accepted because generateECKeyPair maps them to the default curves.
    return registeredCurves.contains(namedCurve) ||
           SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME.equals(namedCurve) ||
           SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2.equals(namedCurve);
  }

  public boolean checkKeyEllipticCurve (PublicKey key, SupportedEllipticCurves supported)
  {
    boolean accepted = true;

    // Without a list every key is accepted. A key whose curve cannot be resolved is rejected, and
    // a known curve missing from the list passes only if the matching arbitrary-explicit entry is
    // listed.
    if (supported != null) {
      NamedCurve namedCurve = getCurve(key);
      boolean isExplicit = false;
      if (namedCurve != null) {
        // find curve in supported curves:
        if (supported.getCurve(namedCurve.getID()) == null) {
          isExplicit = true;
        }
      } else {
        accepted = false;
      }
      if (isExplicit) {
        try {
          // check if char2 or prime field:
          if (isBinary(key)) {
            if (supported.getCurve(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_CHAR2.getID()) == null) {
              accepted = false;
            }
          } else {
            if (supported.getCurve(SupportedEllipticCurves.NC_ARBITRARY_EXPLICIT_PRIME.getID()) == null) {
              accepted = false;
            }
          }
        } catch (Exception exc) {
          accepted = false;
        }
      }
    }

    return accepted;
  }

  public boolean checkKeyECPointFormat (PublicKey key, SupportedPointFormats supported)
  {
    boolean accepted = true;

    // A null format means the key could not be examined, so it is rejected.
    SupportedPointFormats.ECPointFormat format = getECPointFormat(key);
    if (format == null) {
      accepted = false;
    } else if (supported == null) {
      if (!format.equals(SupportedPointFormats.PF_UNCOMPRESSED)) {
        accepted = false;
      }
    } else {
      // With a list, an uncompressed key is accepted, while a compressed key must pass
      // checkPeerPointFormat.
      if (!format.equals(SupportedPointFormats.PF_UNCOMPRESSED)) {
        try {
          checkPeerPointFormat(format.equals(SupportedPointFormats.PF_COMPRESSED_CHAR2), supported);
        } catch (Exception exc) {
          accepted = false;
        }
      }
    }

    return accepted;
  }

  /**
   * Resolution order: first the Ed parameter spec's algorithm name, then the uppercased curve name
   * of an "x"-curve key, then defaultName. A null or non-EC key resolves no curve, so defaultName
   * is returned.
   */
  private final String getAlgorithmName (String defaultName, Key key, AlgorithmParameterSpec parameterSpec)
  {
    String algName = null;
    try {
      if (parameterSpec instanceof EdParameterSpec) {
        algName = ((EdParameterSpec)parameterSpec).getAlgorithmName();
      }
      if (algName == null) {
        String keyCurve = getKeyCurveName(key);
        if (keyCurve != null) {
          if (keyCurve.startsWith("x")) {
            // ED-compact keys:
            algName = keyCurve.toUpperCase(java.util.Locale.US);
          }
        }
      }
    } catch (Throwable t) {
      // fall back to the default name
    }
    return algName != null ? algName : defaultName;
  }
  
}
