package TelmeTec;

/** OutputBuffer under the name of the SEQUENCE OF encoders; setTag wraps. */
class DerBuffer extends OutputBuffer
{
	public void setTag(int tag)
	{
		wrap(tag);
	}
}
