/*
 * Writes the inherited value into the buffer at a fixed width of 3.
 */
package TelmeTec;

class FixedLengthWriter
	extends FilterBase
{
	public FixedLengthWriter()
	{
		width = 3;
	}

	@Override
	public void write(OutputBuffer buffer)
		throws RandomException
	{
		buffer.writeFixed(value, width);
	}
}
