/*
 * Resolves a tree of column nodes from named column groups into a sorted visible column list plus
 * leading and trailing node sets, binds them to column descriptors, and feeds their leaf columns
 * to a SchemaBuilder. resolveColumns computes and caches the list once groups are set. bind
 * expands star columns in place and republishes the schema. buildQuery then creates one
 * SqlClauseBuilder from the per-index lookups, and getWhere, getParams and getRanges consult it.
 * Row limit, offset and the enabled flag are only stored and returned.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ResultSetBuilder
	implements Context
	{
	/**
	 * Sorts ascending by order() via subtraction: a node with order 3 sorts after one with order
	 * 1, since 3 - 1 = 2 is positive.
	 */
	public class ColumnOrder
		implements Comparator<NodeVisitor>
		{
		@Override
		public int compare(NodeVisitor a, NodeVisitor b)
	        {
	        int aa = a.order();
	        int ba = b.order();
	        
	        return aa - ba;
	        }
		}

	@Override
	public void setEnabled(boolean flag)
		{
		this.enabled = flag;
		}

	@Override
	public boolean isEnabled()
		{
		return enabled;
		}

	@Override
	public void setGroups(TreeMap<String, ColumnGroup> map, boolean has_flag)
		{
		this.groups = map;
		this.flagged = has_flag;
		}

	@Override
	public void bind(DescribeInfo info, ColumnDescriptor[] d, int index)
		throws Exception
		{
		// for each column bind to descriptor
        // if column is * then replace it with one copy per descriptor, each bound to it

		List l = new ArrayList();
		// The loop walks a copy because columns itself is edited in place below. An iterator over
		// the cached list would fail once the list changes under it.
		List cl = resolveColumns();
		l.addAll(cl);
		
		int new_index = 0;
        for (Iterator i = l.iterator(); i.hasNext(); new_index++)
            {
            Object obj = i.next();
            NodeVisitor col = (NodeVisitor)obj;
            
            List cols = bindColumn(d, col, info, index, l);
            
            if (cols != null && cols.size() > 0)
                {
                columns.remove(new_index); // replace the star column with its expansion
                
                int insert = 0;
                int at = new_index;
                for (Iterator j = cols.iterator(); j.hasNext(); insert++, at++)
		    		{
		    		obj = j.next();
		    		columns.add(at, (ColumnDef2)obj);
		    		}
		    	// After the loop, insert equals the copy count, and one less is the net growth.
		    	// Example: [a, *, b] with three descriptors becomes [a, c1, c2, c3, b]; insert
		    	// ends at 2, new_index moves from 1 to 3, and the loop increment lands on 4, where
		    	// b now sits. visibleCount grows by 2.
		    	insert--;
		    	
                new_index += insert;
                visibleCount += insert;
                }
            }
		
		// only the first entry is bound; binding recurses into its children
		for (Iterator i = leadingColumns.iterator(); i.hasNext(); )
			{
			NodeVisitor col = (NodeVisitor)i.next();
			bindColumn(d, col, info, index, l);
			break;
			}
		
		for (Iterator i = trailingColumns.iterator(); i.hasNext(); )
			{
			NodeVisitor col = (NodeVisitor)i.next();
			bindColumn(d, col, info, index, l);
			break;
			}
			
		publishColumns();
		}

	/**
	 * Post-order walk: a node's ColumnDef2 descendants come before the node itself, and a node
	 * that is not a ColumnDef2 contributes only its descendants.
	 */
	private List<ColumnDef2> collectLeaves(NodeVisitor col)
		{
		List<ColumnDef2> l = new ArrayList<ColumnDef2>();

		List cols = col.children();
		if (cols != null)
			{
			for (Iterator i = cols.iterator(); i.hasNext(); )
				{
				Object obj = i.next();
				Node child = (Node)obj;
				List<ColumnDef2> list = collectLeaves(child);
				l.addAll(list);
				}
			}

		if (col instanceof ColumnDef2)
			{
			l.add((ColumnDef2)col);
			}
			
		return l;
		}

	/**
	 * Binds col's subtree depth first. Expansions returned by a child are attached to col through
	 * attachChild and are not passed upward, so only col's own star expansion reaches the caller.
	 */
	private List<ColumnDef2> bindColumn(ColumnDescriptor descs[], NodeVisitor col, DescribeInfo d, int index, List<NodeVisitor> l) 
		throws Exception
		{
		List cols;
		
		cols = col.children();
		List rets = null;
		if (cols != null)
			{
			for (Iterator i = cols.iterator(); i.hasNext(); )
				{
				Object obj = i.next();
				Node child = (Node)obj;
				rets = bindColumn(descs, child, d, index, l);
				if (rets != null)
					{
					for (Iterator j = rets.iterator(); j.hasNext(); )
						{
						obj = j.next();
						col.attachChild(child, (ColumnDef2)obj);
						}
					
					rets = null;
					}
				}
			}
		
		if (col instanceof ColumnDef2)
			{
			ColumnDef2 cdef = (ColumnDef2)col;
			// A column whose descriptor table differs by strCmp from the described table is left
			// unbound and yields null.
			if (!StringUtil.strCmp(cdef.descriptor().tableName(), d.tableName()))
				return null;
			
			// where does it fit?
			
			boolean got = false;
			boolean star = false;
			if (StringUtil.strCmp(cdef.name(), "*"))
				{
				rets = new ArrayList();
				got = true;
				star = true;
				}
	
			boolean is_multi_table_join = d.filter() != null ? true : false; // multiple tables joined in this result set
			for (int i = 0; i < descs.length; i++)
				{
				ColumnDescriptor p = descs[i];
					
				// The bound position is the caller's offset plus the descriptor index: with index
				// 10 and p.index() 2, the column binds at 12.
				int at = index + p.index();
				if (star)
					{
					// A star yields one copy per descriptor, each bound to that descriptor, while
					// the star node itself is not bound here.
					ColumnDef2 cc = cdef.copy(cdef.getSource(), cdef.getAlias());
					rets.add(cc);
					
					p = copyWithTable(is_multi_table_join, p, d.tableName());
					cc.bind(at, p);
					}
				else if (StringUtil.strCmp(cdef.name(), is_multi_table_join ? p.qualifiedName() : p.name()))
					{
					// A named column binds only to the first descriptor whose name matches, using
					// the qualified name when tables are joined.
					p = copyWithTable(is_multi_table_join, p, d.tableName());
					cdef.bind(at, p);
					got = true;
					break;
					}
				}
			
			// An unmatched column fails only if no earlier call bound it, so binding across
			// several describe calls can succeed.
			if (!got && !cdef.isBound())
				throw new Exception("Column '" + col.label() + "' is not recognized");
			}
		
		return rets;
		}

	private ColumnDescriptor copyWithTable(boolean force_unique, ColumnDescriptor p, String tbl_name)
		{
		// return the same descriptor unless there are multiple tables joined in the result set

		if (!force_unique)
			return p; // return same descriptor
		
		Hashtable t = null;
		// A non-empty InternalTableName is blanked in p's properties table, and that table is
		// passed to the copy; with no such name, the copy gets null properties. The final
		// descriptor carries the described table's name.
		String orig_table_name = p.getProperty("InternalTableName");
		if (orig_table_name != null && orig_table_name.length() > 0)
			{
			t = p.properties();
			t.put("InternalTableName", "");
			}

		ColumnDescriptor cd = new ColumnDescriptor(p, t);
			
		return new ColumnDescriptor(
			cd.index(), cd.label(), cd.source(),
			tbl_name, cd);
		}

	@Override
	public void setParams(List<Param> params)
		{
		builder.setParams(params);
		}

	@Override
	public Schema getSchema()
		{		
		resolveColumns();
		
		return builder;
		}
	
	@Override
	public List<NodeVisitor> resolveColumns()
		{
		// Cached after the first call, so later setGroups calls do not recompute it.
		if (columns != null)
			return columns;
		
		// compute which cols are visible
		
		NodeVisitor leading = null;
		NodeVisitor trailing = null;
		
        HashMap m = new HashMap();
        
		for (Iterator i = groups.values().iterator(); i.hasNext();)
			{
			Object obj = i.next();
			// get a list of instances of groups that we will display
			ColumnGroup g = (ColumnGroup)obj;
			List cols = g.columns();

			for (Iterator j = cols.iterator(); j.hasNext();)
				{
				obj = j.next();
				ColumnDef2 col = (ColumnDef2)obj;

				NodeVisitor ref = col;
				while (ref.parent() != null)
					ref = ref.parent();

				// Each group column is classified by its topmost ancestor. A root ancestor becomes
				// leading, and a flagged one becomes trailing only when flagged is set; the last
				// one seen wins. Every other ancestor is collected once, using the map as a set
				// with LOCK as a dummy value.
				if (ref.isRoot())
					{
					leading = ref;
					}
				else if (flagged && ref.isFlagged())
					{
					trailing = ref;
					}
				else if (m.containsKey(ref) == false)
                    {
                    m.put(ref, LOCK);
                    }
				}
			}

		
		if (leading != null)
			{
			List l = leading.children();
			leadingColumns = flattenColumns(l);
			// The head node sits at index 0 ahead of its flattened descendants, which is why bind
			// and publishColumns look only at the first entry.
			leadingColumns.add(0, leading);
			}
		
		if (trailing != null)
			{
			List l = trailing.children();
			trailingColumns = flattenColumns(l);
			trailingColumns.add(0, trailing);
			}
		
		ArrayList a = new ArrayList();
		for (Iterator i = m.keySet().iterator(); i.hasNext();)
			{
			NodeVisitor def = (NodeVisitor)i.next();
			a.add(def);
			}

		ColumnOrder comp = new ColumnOrder();
		// HashMap iteration order is arbitrary, so sorting by order() is what fixes the column
		// sequence.
		Collections.sort(a, comp);

		visibleCount = 0;
		for (Iterator i = a.iterator(); i.hasNext();)
			{
			NodeVisitor n = (NodeVisitor)i.next();
			// Only nodes that are neither hidden, flagged nor synthetic count as visible; bind
			// later adjusts this count for star expansions.
			if (!n.isHidden() 
					&& !n.isFlagged()
					&& !n.isSynthetic())
				visibleCount++;
			}
		
		columns = a;
		publishColumns();

		return columns;
		}

	@Override
	public List<NodeVisitor> getLeadingColumns()
		{
		return leadingColumns;
		}
	
	@Override
	public List<NodeVisitor> getTrailingColumns()
		{
		return trailingColumns;
		}
	
	private void publishColumns()
		{
		// Schema order is the leaves of the visible columns, then the leading head's leaves, then
		// the trailing head's leaves.
		List<ColumnDef2> l = new ArrayList<ColumnDef2>();

		for (Iterator i = columns.iterator(); i.hasNext(); )
			{
			Object obj = i.next();
			NodeVisitor col = (NodeVisitor)obj;

			List<ColumnDef2> list = collectLeaves(col);
			l.addAll(list);
			}
		
		List<ColumnDef2> hidden = new ArrayList<ColumnDef2>();
		for (Iterator i = leadingColumns.iterator(); i.hasNext(); )
			{
			Object obj = i.next();
			NodeVisitor col = (NodeVisitor)obj;
			hidden.addAll(collectLeaves(col));
			break;
			}
		
		for (Iterator i = trailingColumns.iterator(); i.hasNext(); )
			{
			Object obj = i.next();
			NodeVisitor col = (NodeVisitor)obj;
			hidden.addAll(collectLeaves(col));
			break;
			}
		
		for (Iterator i = hidden.iterator(); i.hasNext(); )
			{
			ColumnDef2 col = (ColumnDef2)i.next();
			l.add(col);
			}
		
		builder.build(l);
		}

	/**
	 * Replaces each non-leaf node that has children with its flattened descendants; leaves and
	 * childless nodes are kept as they are.
	 */
	private List<NodeVisitor> flattenColumns(List<Node> l)
		{
		ArrayList<NodeVisitor> keys = new ArrayList<NodeVisitor>(); 
		

		for (Iterator i = l.iterator(); i.hasNext();)
			{
			Object obj = i.next();
			NodeVisitor col = (NodeVisitor)obj;
			
			if (col instanceof LeafNode)
				{
				keys.add(col);
				}
			else
				{
				List cols = col.children();
				if (cols != null && cols.size() != 0)
					{
					List list = flattenColumns(cols);
					keys.addAll(list);
					}
				else
					keys.add(col);
				}
			}
		
		return keys;
		}
	
	@Override
	public int getVisibleCount()
		{
		return visibleCount;
		}
	
	@Override
	public int getRowLimit()
		{
		return rowLimit;
		}

	@Override
	public void setRowLimit(int max)
		{
		this.rowLimit = max;
		}
	
	@Override
	public int getOffset()
		{
		return offset;
		}

	@Override
	public void setOffset(int first)
		{
		this.offset = first;
		}

	@Override
	public List<DescribeInfo> getLookups(int index)
		{
		return rowsByIndex.get(Integer.valueOf(index));
		}

	@Override
	public void setLookups(int index, List<DescribeInfo> l)
		{
		if (rowsByIndex == null)
			rowsByIndex = new HashMap<Integer, List<DescribeInfo>>();
		
		rowsByIndex.put(Integer.valueOf(index), l);
		}

	@Override
	public void buildQuery(int index, int kind)
		throws Exception
		{
        // Only the first call builds the resolver; later calls with another index or kind keep the
        // existing one.
        if (resolver == null)
            resolver = new SqlClauseBuilder((HashMap) rowsByIndex, resolveColumns(), index, kind);
		}
	
	@Override
	public String getWhere(DescribeInfo table)
		throws Exception
	    {
	    // buildQuery must have run first, because resolver stays null until then; the same holds
	    // for getParams and getRanges.
	    String where = resolver.toSqlClause((TableSource) table);
	    
	    return where;
	    }

	@Override
	public List<Param> getParams(DescribeInfo table)
	    {
		List<Param> l = resolver.getLookups((TableSource) table);
		
		return l;
	    }

    @Override
    public TreeMap<ColumnCondition, FilterGroup> getRanges(DescribeInfo table, int filter_index) 
    	throws Exception
	{
		TreeMap<ColumnCondition, FilterGroup> range = resolver.selectRanges((TableSource) table, filter_index);
		return range;
	}

	private static Object LOCK = new Object();
	
	private boolean enabled = false;
	
	private TreeMap<String, ColumnGroup> groups;
	/**
	 * Null until resolveColumns runs; it then holds the sorted top-level nodes, and bind edits it
	 * in place.
	 */
	private List<NodeVisitor> columns;
	private int visibleCount = 0;

    private List<NodeVisitor> leadingColumns = new ArrayList();
	private List<NodeVisitor> trailingColumns = new ArrayList();

	private boolean flagged = false;

	private SchemaBuilder builder = new SchemaBuilder();
	
	private HashMap<Integer, List<DescribeInfo>> rowsByIndex = new HashMap<Integer, List<DescribeInfo>>();
	
	private SqlClauseBuilder resolver;
	
	private int rowLimit = 0;
	private int offset = 0;
	}
