package iaik.security.ec.math.field;

/**
 * An element of an extension field of a prime field.
 */
public abstract class ExtensionFieldElement extends GenericFieldElement {

  @Override
  public ExtensionFieldElement getOne() {
    return (ExtensionFieldElement) super.getOne();
  }
}
