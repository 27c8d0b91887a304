package TelmeTec;

/** The optional compressed stage of a codec pipeline, kept as read; type is its tag. */
class CompressionCodec extends HashEngine
{
	int type;
	private boolean enabled = true;

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	/** Gives the stage the tag it is written with. */
	public void prepare(int tag)
	{
		type = tag;
		if (encoded.length > 0)
			encoded[0] = (byte) tag;
	}
}
