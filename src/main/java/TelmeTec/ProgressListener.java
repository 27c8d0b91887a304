package TelmeTec;

public interface ProgressListener
{
	public void notifyText(final String text);
	public void notifyStatus(final int code, final String message);
	public void notifyEvent(final String message, final int code, final String level);
	public void notifyData(final byte[] data, final boolean isLastRecord);
	public void notifyWarning(final int code, final String text);
	public void notifyError(final int code, final String text);
	public void notifyDone();
	public void notifyResult(final byte[] data, final String hints, final String name, final String value, final boolean[] enabledAttributesMask);
	
}
