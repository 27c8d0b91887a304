package TelmeTec;

/**
 * The column count of a result set header and the packet's sequence number.
 */
public class ColumnCountPair {
	public int columnCount;
	public int packetNumber;

	public ColumnCountPair(int columnCount, int packetNumber) {
		this.columnCount = columnCount;
		this.packetNumber = packetNumber;
	}
}
