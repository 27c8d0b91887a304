package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Command for a table lookup. If the model uses metadata, check that the
 * metadata rows hold all of the table's columns; if not, the query is
 * rebuilt from the key columns.
 * 
 */
@SuppressWarnings( { "unchecked" } )
class TableLookupCommand extends BaseCommand
{
	private boolean needsFix = false;


	@Override
	@SuppressWarnings( { "unused" } )
	protected void prepare() throws Exception
	{
		super.prepare();
		// The lookup key is the lower-cased table name, so column lists must be stored under
		// lower-case keys.
		initialize();

		ColumnList2 nc = null;
		String name =
				( tableRef == null ) ? null : tableRef.getName();
		if( columnLists != null && name != null )
		{
			String key = name.toLowerCase();
			if( columnLists.containsKey( key ) )
				nc = columnLists.get( key );
		}

		// NOTHING TO DO UNLESS THE MODEL USES METADATA
		ColumnSource model = table.getModel();
		// Non-metadata models keep the default query untouched.
		if( model == null || !model.isMetadata() )
		{
			return;
		}
		List records = findMetadataRows();
		if( records == null || records.size() <= 0 )
			return;

		// USE THE FIRST ROW OF METADATA. IF ANY COLUMN IS MISSING FROM IT,
		// REBUILD THE QUERY.
		AuthContext row =
				(AuthContext) records.get( 0 );
		if( nc != null && table.getModel().getColumns().size() > 0 )
		{
			for( ColumnBase c : table.getModel().getColumns() )
			{
				// A missing value for any model column in the first metadata row triggers the
				// rebuild.
				if( row.getValue( c.getName() ) == null )
				{
					needsFix = true;
					break;
				}
			}

			if( needsFix == true )
			{
				GraphQuery v = buildSelectWhere( name, nc, row );
				Query q = Query.create();
				// The model is disabled before being used as the table of the rebuilt query.
				model.setEnabled( false );
				q.setTable( (TableDescriptor) model );
				// a table without key columns is read whole
				q.setWhere( v.getWhere() == null ? null : v.getWhere().getCondition() );
				setQuery( GraphQuery.parse( q.toSql() ) );
			}
		}
		else
		{
			// Reached when no column list exists for the table or the model has no columns.
			throw new QueryException(
					"", ErrorFactory.format(
							"The table '{0}' was not found in the metadata database.",
							new Object[] { name } ) );
		}
	}


	@Override
	protected RecordSet createPlan() throws Exception
	{
		// THE QUERY WAS REBUILT
		if( needsFix == true )
			return super.createPlan();

		// OTHERWISE SERVE THE METADATA ROWS
		List records;
		// Without a metadata index the cursor serves an empty list rather than null.
		if( session.getMetadataIndex() != null )
			records = findMetadataRows();
		else
			records = new ArrayList();

		GraphQuery query = getQuery();
		return new Cursor( records, query.getFrom(), session, this );
	}


	/**
	 * Return the metadata rows for this table, or all rows if no table name
	 * is given.
	 * 
	 * @return A list of AuthContexts or null.
	 */
	private List<AuthContext> findMetadataRows()
	{
		String name =
				( tableRef == null ) ? null : tableRef.getName();

		MetadataIndex idx = session.getMetadataIndex();
		if( idx != null )
		{
			// A missing or empty table name returns every metadata row.
			if( tableRef == null || TextUtil.isEmpty( name ) )
				return idx.getAllRows();
			return idx.getRows( name );
		}
		return null;
	}


	@SuppressWarnings( "rawtypes" )
	private static GraphQuery buildSelectWhere(
			String tableName,
			ColumnList2 editor,
			AuthContext oldRow )
			throws QueryException
	{
		// SELECT ALL COLUMNS, MATCHING ON THE KEY COLUMNS
		StringBuilder command = new StringBuilder();
		command.append( "SELECT * FROM [" ).append( tableName ).append( "]" );
		boolean first = true;
		for( int i = 0; i < editor.size(); i++ )
		{
			if( editor.isKey( i ) )
			{
				command.append( first ? " WHERE " : " AND " );
				String columnName = editor.getName( i );
				command.append( "[" ).append( columnName ).append( "]" );
				Class jtype =
						DefaultPropertiesApplier
								.getJavaType( editor.getType( i ) );
				// Values are written bare only when the key type maps to int or long and
				// the value is a whole number; a null value is matched with IS NULL;
				// every other value is quoted.
				boolean numberLiteral =
						( jtype != null && ( jtype == int.class || jtype == long.class ) );
				Object value = oldRow.getValue( columnName );
				if( value == null )
					command.append( " IS NULL" );
				else if( numberLiteral && value.toString().matches( "-?\\d+" ) )
					command.append( " = " ).append( value );
				else
					command.append( " = " ).append( quoteLiteral( value ) );
				first = false;
			}
		}

		return GraphQuery.parse( command.toString() );
	}


	/**
	 * Format a value as a quoted SQL string literal, doubling any single
	 * quotes it contains.
	 */
	private static String quoteLiteral( Object value )
	{
		// Example: O'Brien becomes 'O''Brien'; a null value becomes 'null'.
		return "'" + String.valueOf( value ).replace( "'", "''" ) + "'";
	}
}
