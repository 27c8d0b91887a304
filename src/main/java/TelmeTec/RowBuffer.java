package TelmeTec;

/**
 * The field positions of one received text row.
 */
public class RowBuffer {
	public FieldSlice[] fields;

	public RowBuffer(int columnCount) {
		fields = new FieldSlice[columnCount];

		for (int i = 0; i < columnCount; i++) {
			fields[i] = new FieldSlice();
		}
	}
}
