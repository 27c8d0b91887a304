package TelmeTec;

import java.util.Iterator;

/**
 * A column item built from an escaped name and its child items.
 * 
 */
public final class MetadataColumn extends ColumnBase implements Filterable
{
	// ////////////////////////////////////////////////////////////////////////
	// Private properties
	// ////////////////////////////////////////////////////////////////////////


	/** Child items. */
	private final TableRefs<Item> children;


	// ////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor for MetadataColumn; the qualified name is built from the
	 * children.
	 * 
	 * @param escapedName
	 *        The column name.
	 * @param children
	 *        The child items.
	 */
	public MetadataColumn( String escapedName, TableRefs<Item> children )
	{
		// The qualified name is derived from the escaped name and all descendant names joined with
		// underscores.
		this( escapedName, MetadataColumn.buildName(
				escapedName,
				children ), children );
	}


	/**
	 * Constructor for MetadataColumn
	 * 
	 * @param escapedName
	 *        The column name.
	 * @param qualifiedName
	 *        The qualified name.
	 * @param children
	 *        The child items.
	 */
	public MetadataColumn(
			String escapedName,
			String qualifiedName,
			TableRefs<Item> children )
	{
		super( escapedName, qualifiedName );
		this.children = children;
	}


	// ////////////////////////////////////////////////////////////////////////
	// Public methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public boolean matchesName( String name )
	{
		if( !TextUtil.isEmpty( name ) )
		{
			// Name matching ignores case; an empty or null name never matches.
			return name.equalsIgnoreCase( getName() );
		}
		return false;
	}


	/**
	 * @return the children
	 */
	public TableRefs<Item> getChildren()
	{
		return children;
	}

	public TableRefs<Item> getParameters() { return children; }

	public TableRefs<Item> getTables() { return children; }


	@Override
	public boolean isSubtable()
	{
		return false;
	}


	/**
	 * Get the value of the column as a string result.
	 * 
	 * @return The result.
	 */
	@Override
	public Result evaluate() throws Exception
	{
		Cell r = getCell();
		if( r == null || r.value == null )
			return Result.empty();

		Value2 target = r.value;

		// Any stored value is turned into text by string concatenation, so a null inner value
		// becomes "null".
		return new Result( Type.STRING, target.getValue( null ) + "" );
	}


	@Override
	public Object clone()
	{
		// The clone shares the same children object rather than copying it.
		MetadataColumn column =
				new MetadataColumn( getName(), getQualifiedName(), getChildren() );
		column.copyFrom( this );
		return column;
	}


	/**
	 * Return true if a qualified name is set.
	 */
	@Override
	public boolean isKeyed()
	{
		// The one-argument constructor builds an empty, non-null name when escapedName is null, so
		// that case still counts as keyed.
		if( getQualifiedName() != null )
			return true;
		return false;
	}


	// ////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////

	private static String buildName(
			String escapedName,
			TableRefs<Item> children )
	{
		StringBuffer s = new StringBuffer();

		if( escapedName != null )
		{
			s.append( escapedName );
			Iterator<Item> ii = children.iterator();
			while( ii.hasNext() )
			{
				Item i = ii.next();
				if( i instanceof MetadataColumn )
				{
					// Nested columns recurse, so a child with grandchildren adds its whole
					// subtree, e.g. "a_b_c".
					s.append( "_" + MetadataColumn.buildName(
							( (MetadataColumn) i ).getName(),
							( (MetadataColumn) i ).getChildren() ) );
				}
				else if( i instanceof ColumnBase )
					s.append( "_" + encodeName( ( (ColumnBase) i ).getName() ) );
			}
		}

		return s.toString();
	}


	private static String encodeName( String n )
	{
		// Only name characters are kept as they are; others are written as hex, which applies to
		// the first character whenever the built name is not numeric.
		String newName = "";
		for( int i = 0; i < n.length(); i++ )
		{
			// ENCODE CHARACTERS THAT FAIL THE NAME CHECK
			if( !TextUtil.isNameChar( n.charAt( i ) )
					&& !TextUtil.isNumeric( newName ) )
				newName += TextUtil.toHex( (int) n.charAt( i ) );
			// OTHERWISE KEEP THE CHARACTER
			else
				newName += n.charAt( i );
		}
		return newName;
	}
}
