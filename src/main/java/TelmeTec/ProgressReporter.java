package TelmeTec;

/** Takes the progress of a step as a percent of the current range. */
interface ProgressReporter
{
	void reportStep(int percent, int unused);
}
