package TelmeTec;

/** Receives the log text, progress and end of an XML transform or event run. */
interface TransformListener
{
	void emitText(String text);

	void emitProgress(long position, int progress, int timeReqd, boolean[] isEstimateTime);

	void onEnd();
}
