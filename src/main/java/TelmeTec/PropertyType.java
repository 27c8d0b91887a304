package TelmeTec;

/**
 * A key of a PropertyMap; each instance is a key of its own.
 */
public class PropertyType {
}
