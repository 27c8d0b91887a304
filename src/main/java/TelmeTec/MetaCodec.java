/*
 * Declares a package-private BinaryValue subclass that adds no members of its own.
 */
package TelmeTec;

class MetaCodec extends BinaryValue
{
}
