package TelmeTec;

/** An output buffer that keeps nothing written to it: an element with it writes empty content. */
class NullBuffer extends OutputBuffer
{
	@Override
	public void write(byte[] data, int offset, int length)
	{
	}
}
