package TelmeTec;

/**
 * How often the server log moves to a new file.
 */
public enum LogRotation {
	None, Daily, Weekly, Monthly
}
