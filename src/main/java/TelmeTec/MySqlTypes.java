package TelmeTec;

import java.sql.Types;

/**
 * MySQL column type names for JDBC types, as SHOW COLUMNS gives them.
 */
public class MySqlTypes {
	/**
	 * Example: (Types.VARCHAR, 255, true) gives "varchar(255)"; sizes are shown for the character
	 * and binary types only, and only when withSize is true and the size is positive.
	 */
	public static String typeName(int jdbcType, int size, Boolean withSize) {
		String name;
		boolean sized = false;

		switch (jdbcType) {
			case Types.BIT: name = "bit"; break;
			case Types.BOOLEAN: name = "tinyint(1)"; break;
			case Types.TINYINT: name = "tinyint"; break;
			case Types.SMALLINT: name = "smallint"; break;
			case Types.INTEGER: name = "int"; break;
			case Types.BIGINT: name = "bigint"; break;
			case Types.REAL:
			case Types.FLOAT: name = "float"; break;
			case Types.DOUBLE: name = "double"; break;
			case Types.NUMERIC:
			case Types.DECIMAL: name = "decimal"; break;
			case Types.DATE: name = "date"; break;
			case Types.TIME: name = "time"; break;
			case Types.TIMESTAMP: name = "datetime"; break;
			case Types.CHAR:
			case Types.NCHAR: name = "char"; sized = true; break;
			case Types.BINARY: name = "binary"; sized = true; break;
			case Types.VARBINARY: name = "varbinary"; sized = true; break;
			case Types.LONGVARBINARY:
			case Types.BLOB: name = "longblob"; break;
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB: name = "longtext"; break;
			default: name = "varchar"; sized = true;
		}

		if (sized && Boolean.TRUE.equals(withSize) && size > 0) {
			name += "(" + size + ")";
		}

		return name;
	}
}
