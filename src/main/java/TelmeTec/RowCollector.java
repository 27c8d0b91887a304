package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rows a script or provider returns.
 */
public class RowCollector {

	private final List<AuthContext> rows = new ArrayList<AuthContext>();

	public void add(AuthContext row) {
		rows.add(row);
	}

	public List<AuthContext> getRows() {
		return rows;
	}
}
