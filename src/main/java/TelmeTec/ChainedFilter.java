/*
 * Encodes and decodes a value made of a header, a body and a footer stage, which are always
 * handled in that order.
 */
package TelmeTec;

class ChainedFilter extends BaseFilter
{
  HeaderStage firstStage = new HeaderStage();
  BodyStage secondStage = new BodyStage();
  FooterStage thirdStage = new FooterStage();

  public ChainedFilter()
  {
    tag = 0x30;
  }

  // Encodes the three stages into one element carrying this tag.

  @Override
  public void encode (OutputBuffer out)
    throws DigestParameterException
  {
    OutputBuffer content = new OutputBuffer();

    firstStage.encode (content);
    secondStage.encode (content);
    thirdStage.encode (content);

    // The tag is written into the content buffer after the three stages, and the whole buffer is
    // then copied to out.
    content.writeTag (tag);

    out.write (content.toByteArray());
  }

  @Override
  protected int decode (byte [] encoded, int index)
  {
    // Each stage parses from where the previous one stopped. An incomplete stage returns the index
    // reached so far and skips the later stages and parseRemaining.
    index = firstStage.parse (encoded, index);
    if (!firstStage.complete) return index;

    index = secondStage.parse (encoded, index);
    if (!secondStage.complete) return index;

    index = thirdStage.parse (encoded, index);
    if (!thirdStage.complete) return index;

    return parseRemaining (encoded, index);
  }
}
