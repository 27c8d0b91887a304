package TelmeTec;

/** OutputBuffer of the EncodableBase encoders; encapsulate wraps. */
class ByteSink extends OutputBuffer
{
	public void encapsulate(int tag)
	{
		wrap(tag);
	}
}
