/*
 * Declares the write calls a record writer must offer: indexed, named, labeled or tagged string
 * fields, name/value pairs, ints, counts, longs, flag arrays and byte blobs. Only the signatures
 * are fixed here; encoding and call order are left to implementations.
 */
package TelmeTec;

public interface RecordWriter {

  void writeStringField(int index, String value);

  void writeNamedField(String type, int index, String value);

  void writeLabeledField(int i, String value);

  void writeInt(int size);

  void writeTagged(int index, String value);

  void writePair(String name, String value);

  void writeFlags(String which, boolean[] bs);

  void writeEntry(String s, String s1, String s2, String s3, String s4, boolean flag);

  void writeBlob(byte[] text, String transform, String version, String optional, boolean[] cipher_options);

  void writeText(String s);

  void writeCount(int count);

  void writeNamedEntry(String name, int ordinal, String value);

  void writeLongValue(int ordinal, long pos, int index);

}
