package TelmeTec;

// A node linked to its parent and two children.
class TreeNode
{
	// Node links.
	public TreeNode left;
	public TreeNode right;
	public TreeNode parent;

	// The node color.
	public char color;

	// Constructs the node.
	TreeNode(TreeNode parent, TreeNode left, TreeNode right)
	{
		// color is not set here, so a new node holds the char zero until it is assigned.
		this.left = left;
		this.right = right;
		this.parent = parent;
	}
}
