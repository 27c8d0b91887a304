package TelmeTec;

/**
 * A line of a two-column CSV file: a name and its value.
 */
class CsvRow {
	public String name;
	public String value;

	CsvRow(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
