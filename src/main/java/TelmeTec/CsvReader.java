package TelmeTec;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads name,value lines of a CSV file. The file is opened at the first read.
 */
class CsvReader {

	private final String path;

	private BufferedReader reader = null;

	public CsvReader(String path) {
		this.path = path;
	}

	/**
	 * Returns the next line as a name and value, or null at the end of the file. A quoted field may
	 * hold commas and doubled quotes.
	 */
	public CsvRow readRow() throws Exception {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		}
		String line = reader.readLine();
		if (line == null) {
			reader.close();
			return null;
		}
		String[] fields = new String[] { "", "" };
		int field = 0;
		boolean quoted = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',' && field == 0) {
				fields[field++] = sb.toString();
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		fields[field] = sb.toString();
		return new CsvRow(fields[0], fields[1]);
	}
}
