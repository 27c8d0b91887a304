/*
 * Callback interface that receives structured output beyond what BaseSink declares: element starts
 * and ends, column definitions, text, comments, data, attributes, flags, references, entries,
 * links, group ends and binary chunks.
 */
package TelmeTec;

public interface ElementSink extends BaseSink
{
  public void startElement(String elementName, String format, String[] tags, String[] names);

  public void defineColumns(String[] names, String[] types);

  public void writeText(int flag1, String text1);

  public void writeReference(String name, int i, String id);

  public void writeComment(int flag1, String text1);

  public void endElement(int flag1);

  public void writeData(int flag1, String text1);

  public void writeAttribute(String text1, String text2);

  public void writeFlags(String text1, boolean[] bytes);

  public void writeEntry(String id, String text1, String text2, String text3, String text4, boolean flag);

  public void writeLink(String id, int i, String text2);

  public void endGroup(int i);

  public void writeBinary(int type, long offset, int length, byte[] data);
}
