/*
 * Huffman tree node: leaves carry a symbol and a weight, inner nodes sum their children's weights,
 * and assignLengths stores each leaf's depth at its symbol's index.
 */
package TelmeTec;

class HuffmanNode {

	public HuffmanNode(int w, int s) {
		weight = w;
		symbol = s;
		left = null;
		right = null;
	}

	public HuffmanNode(HuffmanNode l, HuffmanNode r) {
		left = l;
		right = r;
		weight = l.weight + r.weight;
		symbol = -1;
	}

	public void assignLengths(byte[] lengths, int d) {
		if (left == null) {
			lengths[symbol] = (byte) d;
		} else {
			left.assignLengths(lengths, d + 1);
			right.assignLengths(lengths, d + 1);
		}
	}

	public int weight;

	public int symbol;

	public HuffmanNode left;

	public HuffmanNode right;
}
