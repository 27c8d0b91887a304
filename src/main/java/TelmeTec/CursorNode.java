/*
 * A node holding one long value. When it has a store, the value lives in the shared DataStore at
 * its offset; when built with no store, it lives in a local field.
 */
package TelmeTec;

class CursorNode extends StructNode {
	private long cachedValue;

	public CursorNode(DataStore ds, int offset) {
		super(ds, offset);
	}

	public CursorNode() {}

	public long getValue() {
		if (store == null) {
			return cachedValue;
		} else {
			// The value is read one long, 8 bytes, past the node's offset.
			return store.readLong(offset + Long.BYTES);
		}
	}

	public void setValue(long value) {
		if (store == null) {
			this.cachedValue = value;
		} else {
			store.writeLong(offset + Long.BYTES, value);
		}
	}

	public static NodePointer toPointer(CursorNode node) {
		return new NodePointer(node.store, node.offset);
	}

	public int advance(int nodes) {
		// Each node spans one int plus one long, 12 bytes, so advance(3) moves offset forward by
		// 36 and returns the new offset.
		offset += nodes * (1 * Integer.BYTES + 1 * Long.BYTES);
		return offset;
	}

	private CursorNode parentNode;
    private CursorNode childNode;
}
