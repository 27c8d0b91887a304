package TelmeTec;

import java.util.PriorityQueue;

/**
 * The static code table HuffmanTree decodes with: symbol i has the bits code(i). The product's
 * own table is unknown; this one holds the canonical Huffman codes of printable ASCII (' ' to
 * '~'), each symbol of equal weight, with the code lengths HuffmanNode assigns.
 */
class CodeTable {

	private static final char FIRST = ' ';
	private static final byte[][] codes = build('~' - FIRST + 1);

	static int size() {
		return codes.length;
	}

	static byte[] code(int i) {
		return codes[i];
	}

	static char symbol(int i) {
		return (char) (FIRST + i);
	}

	private static byte[][] build(int count) {
		// the two lightest nodes join until one tree is left
		PriorityQueue<HuffmanNode> nodes = new PriorityQueue<HuffmanNode>((a, b) -> a.weight - b.weight);
		for (int i = 0; i < count; i++) {
			nodes.add(new HuffmanNode(1, i));
		}
		while (nodes.size() > 1) {
			nodes.add(new HuffmanNode(nodes.poll(), nodes.poll()));
		}
		byte[] lengths = new byte[count];
		nodes.poll().assignLengths(lengths, 0);
		// canonical codes: shorter codes first, then by symbol, each one more than the last
		byte[][] table = new byte[count][];
		int code = 0;
		for (int length = 1; length < 32; length++, code <<= 1) {
			for (int i = 0; i < count; i++) {
				if (lengths[i] == length) {
					table[i] = new byte[length];
					for (int b = 0; b < length; b++) {
						table[i][b] = (byte) (code >> (length - 1 - b) & 1);
					}
					code++;
				}
			}
		}
		return table;
	}
}
