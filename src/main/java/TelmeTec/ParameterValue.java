package TelmeTec;

/**
 * A statement parameter to send: its value and its java.sql.Types type.
 */
public class ParameterValue {
	private Object value;
	private int sqlType;

	public ParameterValue(Object value, int sqlType) {
		this.value = value;
		this.sqlType = sqlType;
	}

	public Object getValue() {
		return value;
	}

	public int getSqlType() {
		return sqlType;
	}
}
