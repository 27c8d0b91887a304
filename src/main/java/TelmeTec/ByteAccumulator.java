package TelmeTec;

/**
 * The bytes ProfileStore reads a profile file into: a TextBuilder under the name it uses.
 */
class ByteAccumulator extends TextBuilder {
}
