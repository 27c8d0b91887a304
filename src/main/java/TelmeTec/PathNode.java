package TelmeTec;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tree node kept as a doubly linked sibling list under each parent, with path lookup in a small
 * XPath-like syntax.
 */
public class PathNode extends ConnectionSettingsBase {

    // node structure                                                
    private PathNode parent; // parent node
    private PathNode prevSibling; // prev sibling node inside the parent node
    private PathNode nextSibling; // next sibling node inside the parent node
    private PathNode firstChild; // first node inside this node
    private PathNode lastChild; // last node inside this node

    Vector mappings; // XML namespace mappings
    Vector attributes; // XML attributes

    // children whose removal was requested before they were linked in
    Vector detached = new Vector();

    StringBuffer text = new StringBuffer(16); // text value

    int index; // sequence position relative to other siblings
    int offset;
    int length; // length of text for this node
    int position;
    int depth; // level of nesting for this node
    private int childCount; // number of nodes inside this node

    // information
    private boolean ownsInfo;
    /**
     * May be shared with other nodes while ownsInfo is false; setters go through writableInfo so
     * the shared copy is never changed.
     */
    private NodeInfo info;

    Object userData = null;

    PropertyList kind = null;

    /**
      * Creates an empty node.
      */
    public PathNode() {
        mappings = new Vector();
        attributes = new Vector();
        info = new NodeInfo();
        ownsInfo = true;
    }

    /**
      * Creates a node with its own node info.
      * @param parent the parent node
      * @param prefix the namespace prefix
      * @param name the name component
      * @param namespace the namespace
      * @param value the value of this node
      * @param attributes the attributes list
      * @param mappings list of namespace bindings
      * @param index sequence position
      * @param size length of the text for this node
      * @param kind object that holds the NodeKind value
      * @param depth level of nesting for this node
      */
    public PathNode( PathNode parent,
                String prefix,
                String name,
                String namespace,
                String value,
                Vector attributes,
                Vector mappings,
                int index,
                int size,
                PropertyList kind,
                int depth) {
        this.parent = parent;
        info = new NodeInfo(namespace, value, prefix, name);
        this.ownsInfo = true;
        this.attributes = attributes;
        this.mappings = mappings;
        this.index = index;
        this.length = size;
        this.kind = kind;
        this.depth = depth;
    }

    /**
      * Creates a node that shares the given node info until it is modified.
      * 
      * @param parent the parent node         
      * @param info the object that contains node info property
      * @param attributes the attributes list
      * @param mappings list of namespace bindings
      * @param index sequence position
      * @param length text length
      * @param kind object that holds the NodeKind value
      * @param depth level of nesting for this node
      */
    PathNode(  PathNode parent,
            NodeInfo info,
            Vector attributes,
                Vector mappings,
                int index,
        int length,
                PropertyList kind,
                int depth) 
    {
        this.parent = parent;
        this.info = info;
        this.ownsInfo = false;
        this.attributes = attributes;
        this.mappings = mappings;
        this.index = index;
        this.length = length;           
        this.depth = depth;
        this.kind = kind;
    }

    /** tests if the node is a child of this node
      * @param node Test node
      * @return <code>true</code> if is the child node, otherwise <code>false</code>
      */
    public boolean hasChild(PathNode node) {
        for(PathNode child = firstChild; child != null; child = child.nextSibling) {
            if(node == child) {
                return true;
            }
        }

        return false;
    }

    public String getName() {
        return info.name;
    }

    /** gets the namespace for this node
      * @return the namespace associated with this node.
      */
    public String getNamespace() {
        return info.namespace;
    }

    public void setPrefix(String prefix) {

        NodeInfo i = writableInfo();
        i.prefix = prefix;
    }

    public String getLabel() {
        return info.label;
    }

    public void setId(String id) {
        NodeInfo i = writableInfo();
        i.setId(id);
    }

    public String getKey() {
        return info.getKey();
    }

    public void setName(String name) {
        NodeInfo i = writableInfo();
        i.setName(name);
    }

    /**
      * gets the id property
      * @return Id of the Node.
      */
    public String getId() {
        return info.id;
    }

    /**
      * @return the path from the root to this node.
      */
    public String getPath() {

        // Recursive: a root named "a" with child "b" gives "/a/b".
        String path = "";
        if (parent != null) {
            path = parent.getPath();
        }
        return path + "/" + getName();
    }

    /**
      * @return the number of child elements
      */
    public int getChildCount() {
        return childCount;
    }

    /** Gets the first child node
      * @return a reference to first child node
      */
    public PathNode getFirstChild() {
        return firstChild;
    }

    /** Gets the last child node
      * @return a reference to last child node
      */
    public PathNode getLastChild() {
        return lastChild;
    }

    /** Gets the next sibling node
      * @return a reference to next sibling node
      */
    public PathNode getNextSibling() {
        return nextSibling;
    }

    /** Gets the previous sibling node
      * @return a reference to previous sibling node
      */
    public PathNode getPrevSibling() {
        return prevSibling;
    }

    /** gets the node's parent node
      * @return a reference to parent node
      */
    public PathNode getParent() {
        return parent;
    }

    /** sets the parent for this node.
      * @param parent parent node
      */
    public void setParent(PathNode parent) {
        this.parent = parent;
    }

    // copies shared node info before it is modified
    NodeInfo writableInfo() {

        // Copy on write: the first modification of shared info makes a private copy.
        if ((info == null) || !ownsInfo) {
            info = new NodeInfo(info);
            ownsInfo = true;
        }

        return info;
    }

    public void setInfo(String namespace, String prefix, String name) {
        info = new NodeInfo(namespace, prefix, name);
        ownsInfo = true;
    }

    /** number of children in this node
      * @return the children count
      */
    public int size() {
        return childCount;
    }

    /** array of child objects in this node
      * @return A vector containing the children of this node
      * in the order of the sibling list.
      */
    public Vector children() {
        Vector tbs = new Vector(childCount);
        PathNode curr = firstChild;
        while (curr != null) {
            tbs.add(curr);
            curr = curr.nextSibling;
        }

        return tbs;
    }

    public int countSiblings(String filter) {
        if (parent != null) {
            // the filter is not applied
            return (parent.childCount);
        } else {
            // this is the root node and has no siblings
            return 0;
        }
    }

    public String resolvePrefix(String prefix) {

        for (int i = 0; i < mappings.size(); i++) {
            NamespaceBinding binding = (NamespaceBinding) mappings.get(i);

            // A binding matches by prefix or by URI; lookup walks up through the parents and gives
            // "" when nothing is bound.
            if (binding.getPrefix().equals(prefix)
                    || binding.getUri().equals(prefix)) {
                return binding.getUri();
            }
        }

        if (parent != null) {
            return parent.resolvePrefix(prefix);
        }

        return "";
    }

    /**
     * Finds a node in the hierarchy by path.
     * 
     * @param path Path whose steps are separated by a '/'.
     * For example:  Root/Book/Authors/Author
     * @return The path node
     */
    public PathNode find(String path) {
        return find(new StringTokenizer(path, "/"));
    }

    public PathNode find(StringTokenizer path) {
        return navigate(path, false);
    }

    /**
     * Follows the remaining path steps starting at this node.
     * A step is ".", "..", or a name with an optional prefix and an optional
     * predicate: [n], [@attr], [@attr=value], [last()] or [last()-n].
     * @param path tokenizer holding the remaining steps
     * @param atParent whether the step is matched against this node itself
     * @return Resulting path node, or <code>null</code> if nothing matches.
     */
    public PathNode navigate(StringTokenizer path, boolean atParent) {
        PathNode node = null;

        String name = path.nextToken();
        if (name.equals(".")) {
            // return current node
            node = this;
        } else if (name.equals("..")) {
            // return parent of the current node
            node = parent;
        } else {
            String predicate = "";
            String addendum = "";
            int pos = 0;

            if ((pos = name.indexOf('[')) > -1) {
                // split off the predicate, e.g. abcd[2] gives 2
                predicate = name.substring(pos + 1,
                            name.indexOf(']', pos)).trim();
                name = name.substring(0, pos).trim();

            }

            // replace the prefix before ':' with its namespace
            if ((pos = name.indexOf(':')) != -1) {
                String first = resolvePrefix(name.substring(0, pos).trim());
                // An unbound prefix means no node can match, so the lookup fails.
                if (first.length() == 0) {
                    return null;
                }

                if (!first.endsWith("/")) {
                    first = first + "/";
                }
                // "p:x" becomes the namespace URI plus "/" plus "x".
                name = first + name.substring(pos + 1).trim();
            }

            // With atParent the step is tested against this node itself rather than its children.
            if ((name.length() > 0) && atParent) {
                if (!(matches(name))) {
                    return null;
                }
            }

            if ((predicate.length() > 0) && (firstChild != null)) {
                if (isNumeric(predicate)) {
                    pos = parseIndex(predicate);

                    // The index is 1-based and bounded by the total child count, not by the number
                    // of matching children.
                    if ((pos < 1) || (pos > childCount)) {
                        return null;
                    }

                    if (!atParent) {
                        for(node = firstChild; (node != null); node = node.nextSibling)
                        {
                            if(node.matches(name))
                            {
                                // Counts down only over children with a matching name, so
                                // "item[2]" is the second "item", not the second child.
                                pos--;
                            }
                            if(pos == 0)
                            {
                                break;
                            }
                        }
                    } else if (pos != 1) {
                        // if at parent and pos greater than 1, then its not matching
                        return null;
                    }
                } else if (predicate.startsWith("@")) {
                    String name1 = "";
                    String value1 = "";

                    // "@a=value" needs a name of at least one character before '='; "@a" alone
                    // tests only for an attribute named "a" with an empty value.
                    if ((pos = predicate.indexOf('=', 1)) > 1) {
                        name1 = predicate.substring(1, pos).trim();
                        pos++;
                        int end = predicate.length() - 1;

                        // strip the quotes around the value
                        char quote = predicate.charAt(end);

                        if ((quote == '"') || (quote == '\'')) {
                            // Leading and trailing quote characters equal to the last character
                            // are removed, e.g. @id='7' gives value 7.
                            while ((pos < predicate.length()) && (predicate.charAt(pos) == quote)) {
                                pos++;
                            }
                        }

                        quote = predicate.charAt(end);

                        if ((quote == '"') || (quote == '\'')) {
                            while ((end >= pos) && (predicate.charAt(end) == quote)) {
                                end--;
                            }
                        }
                        value1 = predicate.substring(pos, end + 1).trim();
                    } else {
                        name1 = predicate.substring(1).trim();
                    }

                    if (!atParent) {
                        node = null;
                        PathNode n = firstChild;
                        node = null;                        
                        while(  (n != null) && (node == null) )
                        {
                            if(n.matches(name))
                            {
                                if(n.hasAttribute(name1, value1))
                                {
                                    node = n;
                                }
                            }
                            n = n.nextSibling;
                        }

                    } else if (!hasAttribute(name1, value1)) {
                        // based on the atParent, hasAttribute is check on the parent
                        return null;
                    }
                } else if (predicate.startsWith("last()")) {
                    pos = 0;

                    // "last()-n" counts n matching children back from the last one; plain "last()"
                    // takes the last match.
                    if ((pos = predicate.indexOf('-')) > -1) {
                        addendum = predicate.substring(pos + 1).trim();

                        if (!isNumeric(addendum)) {
                            return null;
                        }

                        pos = parseIndex(addendum);
                    } else {
                        pos = 0;
                    }

                    node = null;
                    for(PathNode n = lastChild; n != null; n = n.prevSibling)
                    {
                        if(n.matches(name))
                        {
                            if(pos == 0)
                            {
                                node = n;
                                break;
                            }
                            else
                            {
                                pos--;
                            }
                        }
                    }                    
                } else {
                    // An unrecognised predicate form matches nothing.
                    return null;
                }
            } else if (!atParent) {
                node = firstChild;
                while(node != null)
                {
                    if(node.matches(name))
                    {
                        break;
                    }
                    node = node.nextSibling;
                }
            }
        }

        // atParent always resolves to this node once the checks above have passed.
        if (atParent) {
            node = this;
        }

        // The remaining steps continue from the matched node; a null match ends the walk with
        // null.
        if (path.hasMoreTokens() && (node != null)) {
            return node.navigate(path, false);
        } else {
            return node;
        }
    }

    /** tests if the path component matches the PathNode
      * @param name string to be tested
      * @return <code>true</code> if the name is empty, "*" or matches the node info, otherwise <code>false</code>
      */
    public boolean matches(String name) {
        // An empty step or "*" matches any node.
        if ((name.length() == 0) || name.equals("*")) {
            return true;
        }
        return info.matches(name);
    }

    /**
     * Gives true for the empty string, but predicates reach this only when non-empty.
     */
    private static boolean isNumeric(String s)
    {
        int i = 0;
        while (i < s.length())
        {
            if (!Character.isDigit(s.charAt(i))) return false;
            i = i+1;
        }
        return true;
    }

    private static int parseIndex(String value)
    {
        int r = 0;
        for(int i = 0; i < value.length(); i++)
        {
            // Decimal digits only, with no overflow check; long digit strings wrap around.
            r = r * 10 + (value.charAt(i) - '0');
        }
        return r;
    }

    /**
      * lookup for an attribute that matches the same name and value
      * @param name Name of the attribute, optionally with a prefix
      * @param value Value of the attribute
      * @return <code>true</code> if attribute is present in the list, otherwise <code>false</code>
      */
    public boolean hasAttribute(String name, String value) {

        String namespace = "";
        int pos = name.indexOf(':');

        if (pos >= 0) {
            namespace = name.substring(0, pos);
            name = name.substring(pos + 1);
        }

        Attribute attrib;
        for (int i = 0; i < attributes.size(); i++) {
            attrib = (Attribute) attributes.elementAt(i);
            // The prefix is compared only when the name has one; the local name and value must
            // match exactly.
            if ((namespace.length() > 0)
                    && !(attrib.getPrefix().equals(namespace))) {
                continue;
            }
            if ( !attrib.getLocalName().equals(name) )
            {
                continue;
            }
            if ( !attrib.getValue().equals(value) )
            {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
      * Appends the parameter node to the end of this node
      * @param child node to be inserted
      */
    public void appendChild(PathNode child) {
        child.setParent(this);
        insertAfter(lastChild, child);
    }

    /** insert the node parameter after the parameter reference.
      * @param sibling the node after which to insert.
      * If <code>null</code> or the list is empty, the node is inserted as the first child.
      * @param node node to be inserted
      */
    private void insertAfter(PathNode sibling, PathNode node) {

        // A node recorded in detached is never linked, and the child count stays unchanged.
        if (detached.indexOf(node) != -1) {
            return;
        }

        childCount++;
        // A null sibling or an empty list puts the node at the front, so insertAfter(null, n)
        // prepends.
        if ((firstChild == null) || (lastChild == null) || (sibling == null)) {
            addFirst(node);
            return;
        }

        PathNode tempNode = sibling.nextSibling;

        sibling.nextSibling = node;
        node.prevSibling = sibling;
        node.nextSibling = tempNode;

        if (tempNode == null) {
            lastChild = node;
        } else {
            tempNode.prevSibling = node;
        }
    }

   
    private void addFirst(PathNode node) {
        if (this.firstChild == null) {
            this.firstChild = this.lastChild = node;
            // Clears stale sibling links so the single child is a one-element list.
            node.prevSibling = node.nextSibling = null;
        } else {
            // Add node to front of list
            node.nextSibling = this.firstChild;
            this.firstChild.prevSibling = node;
            this.firstChild = node;
        }
    }

    /**
     * remove a node by specifying its path.
     * 
     * @param name input string
     */
    public void removeByPath(String name) {
        PathNode node = find(name);
        if (node != null) {
            removeChild(node);
        }
    }

    /**
      * Removes a child element by linking its previous and next siblings.
      * @param child Node to be removed
      */
    public void removeChild(PathNode child) {

        // Nodes belonging to another parent are ignored.
        if (child.parent != this) {
            return;
        }

        // The parent points here but the node is not yet linked, so the removal is deferred
        // through detached.
        if (!hasChild(child)) {
            detached.add(child);
            return;
        }

        childCount--;

        PathNode prev = child.prevSibling;
        PathNode next = child.nextSibling;

        if (prev == null) {
            firstChild = next;
        } else {
            prev.nextSibling = next;
        }

        if (next == null) {
            lastChild = prev;
        } else {
            next.prevSibling = prev;
        }
    }

    /**
     * remove the node at the specified index.
     * 
     * @param index input index in int 
     */
    public void removeAt(int index) {

        PathNode node = childAt(index);

        if (node != null) {
            removeChild(node);
        }
    }

    /**
     * find a child by the name provided.
     * 
     * @param name Name of the node to find.
     * @return node The first child matching the name, or <code>null</code>.
     */
    public PathNode findChild(String name) {

        for(PathNode node = firstChild; node != null; node = node.nextSibling)
        {
            if(node.matches(name))
            {
                return node;
            }
        }
        return null;
    }

   

    /** gets a node by index
      * @param index Locator for the node
      * @return a node at the specified location
      */
    public PathNode childAt(int index) {
        PathNode node;
        // Index 0 is the first child; going past the end or passing a negative index gives null
        // and the first child respectively.
        for (node = firstChild; (index-- > 0) && (node != null);
                node = node.nextSibling) {
            ;
        }

        return node;
    }

    /**
     * insert a node after the child at a specified index.
     * 
     * @param node Node to insert
     * @param index Index of the child to insert after
     */
    public void insertAt(PathNode node, int index) {
        // The node goes after the child at index; an index beyond the end gives null, which
        // inserts at the front.
        insertAfter(childAt(index), node);
    }

    public void placeAt(PathNode node, int index) {
        insertAt(node, index);
    }

   

    /** The node's value (a setting's value, beside its text). */
    public String getValue() {
        return info.value;
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        text.setLength(0);
        text.append(value);
    }

    /** This method may be overridden by descendent objects to make a copy.
      * @return A cloned copy of the base node
      */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
