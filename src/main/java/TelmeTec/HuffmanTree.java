package TelmeTec;

// the tree structure where the Huffman coding indicates.
class HuffmanTree {

	// root node; each code bit steps to the right child (1) or the left child (otherwise).
	private TreeNode root = new TreeNode(null, null, null);

	/**
	 * The tree is fully built in the constructor from CodeTable, so find can be used right away.
	 */
	HuffmanTree() {
		buildTree();
	}

	// construct Huffman tree.
	private void buildTree() {
		// set the left/right child
		for (int i = 0; i < CodeTable.size(); i++) {
			insert(CodeTable.code(i), CodeTable.symbol(i));
		}
	}

	// insert a node whose code is <code>code</code> to Huffman tree.
	private void insert(byte code[], char chr) {
		TreeNode node = root;
		for (int i = 0; i < code.length; i++) {
			if (code[i] == 1) {
				if (node.right == null) {
					node.right = new TreeNode(node, null, null);
				}
				node = node.right;
			} else {
				if (node.left == null) {
					node.left = new TreeNode(node, null, null);
				}
				node = node.left;
			}
		}
		node.color = chr;
	}

	/**
	 * read bits from <code>code</code> and find the TreeNode in Huffman tree(the color value is the char in the specified subset).
	 * 
	 * @param code
	 *            the binary array decided by Huffman coding scheme.
	 * @param output
	 *            the symbol find from the Huffman tree.
	 * @return <code>true</code>—successfully find the TreeNode corresponding to code. <code>false</code>—otherwise.
	 */
	public boolean find(byte[] code, StringBuffer output) {
		// A path that leaves the tree makes node null and throws NullPointerException. An empty
		// code ends at the root, which is not a leaf when the table is non-empty.
		TreeNode node = root;
		for (int i = 0; i < code.length; i++) {
			if (code[i] == 1) {
				node = node.right;
			} else {
				node = node.left;
			}
		}
		if (node.left == null && node.right == null) // node is a leaf
		{
			output.append(node.color);
			return true;
		} else {
			return false;
		}
	}
}
