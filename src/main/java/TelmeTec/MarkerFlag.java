package TelmeTec;

/** An optional context-tagged marker of a record: written only when flagged, its tag is its code. */
class MarkerFlag extends FilterBase
{
	private boolean flag;

	public void setCode(int code)
	{
		headerTag = code;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public boolean isFlagged()
	{
		return flag;
	}
}
