package TelmeTec;

import java.sql.Types;

/**
 * MySQL type names and the type codes of the MySQL protocol.
 */
public class TypeMapper {

	/** The protocol code of a type name such as "varchar(255)" or "int"; unknown names give VAR_STRING (253). */
	public static int codeFor(String typeName) {
		String t = typeName == null ? "" : typeName.toLowerCase().trim();
		int paren = t.indexOf('(');
		if (paren >= 0) {
			t = t.substring(0, paren).trim();
		}
		switch (t) {
			case "tinyint": case "bit": return t.equals("bit") ? 16 : 1;
			case "smallint": return 2;
			case "int": case "integer": return 3;
			case "float": return 4;
			case "double": return 5;
			case "timestamp": return 7;
			case "bigint": case "long": return 8;
			case "bool": case "boolean": return 1;
			case "mediumint": return 9;
			case "date": return 10;
			case "time": return 11;
			case "datetime": return 12;
			case "year": return 13;
			case "decimal": case "numeric": return 246;
			case "longtext": case "text": case "longblob": case "blob": return 252;
			case "char": case "binary": return 254;
			default: return 253;
		}
	}

	/**
	 * The DATA_TYPE name of a JDBC type; precisionScale receives its numeric precision and scale,
	 * -1 where the type has none.
	 */
	public static String nameFor(int jdbcType, int[] precisionScale) {
		int precision = -1;
		int scale = -1;
		switch (jdbcType) {
			case Types.TINYINT: precision = 3; scale = 0; break;
			case Types.SMALLINT: precision = 5; scale = 0; break;
			case Types.INTEGER: precision = 10; scale = 0; break;
			case Types.BIGINT: precision = 19; scale = 0; break;
			case Types.REAL: case Types.FLOAT: precision = 12; break;
			case Types.DOUBLE: precision = 22; break;
			case Types.DECIMAL: case Types.NUMERIC: precision = 10; scale = 0; break;
			default: break;
		}
		precisionScale[0] = precision;
		precisionScale[1] = scale;
		return MySqlTypes.typeName(jdbcType, 0, Boolean.FALSE);
	}

	/** The COLUMN_TYPE text, such as "varchar(255)" when the size is shown. */
	public static String columnTypeFor(int jdbcType, int size, Boolean withSize) {
		return MySqlTypes.typeName(jdbcType, size, withSize);
	}
}
