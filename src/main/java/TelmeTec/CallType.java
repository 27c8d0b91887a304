package TelmeTec;

/**
 * What the engine asks of a script or provider: its info (schema), table data, or an operation.
 */
public enum CallType {
	CALL_INFO,
	CALL_TABLE_DATA,
	CALL_OPERATION
}
