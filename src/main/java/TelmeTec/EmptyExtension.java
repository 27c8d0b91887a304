/*
 * A concrete subclass of ExtensionBase that adds no members of its own.
 */
package TelmeTec;

class EmptyExtension extends ExtensionBase {}
