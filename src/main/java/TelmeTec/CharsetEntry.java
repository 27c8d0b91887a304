package TelmeTec;

/**
 * A MySQL character set with its default collation, as SHOW CHARACTER SET and SHOW COLLATION
 * list them.
 */
public class CharsetEntry {

	public static final CharsetEntry[] ALL = {
			new CharsetEntry(33, "utf8", "utf8_general_ci", "UTF-8 Unicode", 3),
			new CharsetEntry(45, "utf8mb4", "utf8mb4_general_ci", "UTF-8 Unicode", 4),
			new CharsetEntry(8, "latin1", "latin1_swedish_ci", "cp1252 West European", 1),
			new CharsetEntry(11, "ascii", "ascii_general_ci", "US ASCII", 1),
			new CharsetEntry(63, "binary", "binary", "Binary pseudo charset", 1)};

	private final int id;
	private final String charsetName;
	private final String defaultCollation;
	private final String description;
	private final int maxLength;

	private CharsetEntry(int id, String charsetName, String defaultCollation, String description, int maxLength) {
		this.id = id;
		this.charsetName = charsetName;
		this.defaultCollation = defaultCollation;
		this.description = description;
		this.maxLength = maxLength;
	}

	public static CharsetEntry findCharset(String name) {
		for (CharsetEntry e : ALL) {
			if (e.charsetName.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	public static CharsetEntry findCollation(String name) {
		for (CharsetEntry e : ALL) {
			if (e.defaultCollation.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	public static CharsetEntry findCharsetById(int id) {
		for (CharsetEntry e : ALL) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public String getCharsetName() {
		return charsetName;
	}

	public String getDefaultCollation() {
		return defaultCollation;
	}

	public String getDescription() {
		return description;
	}

	/** Bytes a character takes at most. */
	public int getMaxLength() {
		return maxLength;
	}

	/** Each listed collation is its charset's default. */
	public boolean isDefault() {
		return true;
	}

	public boolean isCompiled() {
		return true;
	}

	public int getSortLength() {
		return 1;
	}
}
