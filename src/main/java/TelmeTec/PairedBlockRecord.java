/*
 * Encodes and decodes a tagged pair of blocks. Encode writes the left then the right block into a
 * scratch buffer, wraps it with tag 48 and copies it out; decode reads the blocks back in the same
 * order.
 */
package TelmeTec;

class PairedBlockRecord extends SerializableField
{
  Block leftBlock = new Block();
  Block rightBlock = new Block();

  public PairedBlockRecord()
  {
    tag = 48;
  }

  @Override
  public void encode(AsnInput out) throws CodecException
  {
    AsnInput buf = new AsnInput();

    leftBlock.encode(buf);
    rightBlock.encode(buf);

    buf.wrap(tag);
    out.write(buf.getBuffer(), buf.getOffset(), buf.getLength(), buf.getCount());
  }

  @Override
  public void decode(AsnInput in) throws CodecException
  {
    AsnInput input = in.openChild();
    checkTag(input);

    leftBlock.decode(input);
    rightBlock.decode(input);

    input.finish();
  }
}
