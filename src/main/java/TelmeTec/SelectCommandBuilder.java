package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** Class to manage performing a SELECT query. */
public class SelectCommandBuilder extends TableCommand<PropertyHolder,RecordSet>
{
	// ////////////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////////////

	/** The source connection. */
	private ServiceConnection source;


	/**
	 * True if registered for fetching.
	 */
	private boolean fetched = false;


	// ////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor for SelectCommandBuilder.
	 * @param context The script context.
	 * @param source The source connection.
	 * @param from The table.
	 */
	SelectCommandBuilder(
			PropertyHolder context,
			ServiceConnection source,
			boolean flag,
			int offset,
			int limit,
			int max,
			int cancel,
			TableSource from,
			int mode,
			Options actions )
	{
		// All paging and cancel settings are kept by the base class; this class only adds the
		// source connection.
		super( context, flag, offset, limit, max, cancel, from, mode, actions );
		this.source = source;
	}


	// ////////////////////////////////////////////////////////////////////////
	// Protected methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	protected ColumnInfo[] fetchColumns( RecordSet nc, Schema f )
			throws Exception
	{
		return nc.getColumns();
	}


	@Override
	protected void release( RecordSet command ) throws Exception
	{
		if( command != null )
		{
			( command ).close();
		}
	}


	/**
	 * Create the command.
	 * @param context The context.
	 * @param script Script context.
	 * @param from The table.
	 * @param paramsOnly Selects the cursor type.
	 * @return The recordset.
	 */
	@Override
	protected RecordSet createCommand(
			PropertyHolder context,
			Context script,
			TableSource from,
			boolean paramsOnly )
			throws Exception
	{
		// A paramsOnly request becomes cursor type 16, otherwise 0, and is passed on to the
		// execute or query call.
		int flag =
				paramsOnly ? 16 : 0;

		// /////////////////////////////////////////////////////////////////////
		// FIRST GET THE MODEL FROM THE TABLE

		ColumnSource model = from.getModel();

		// RETRIEVE THROUGH A RECORD MODEL
		if( model != null
				&& ( model instanceof SequenceModel || model instanceof MetadataModel ) )
		{
			// Sequence and metadata models bypass SQL text and are queried through the provider
			// found above the source connection.
			return buildFromModel( model, context, flag );
		}

		// RETRIEVE THROUGH A TABLE
		else
		{
			return buildSelect( from, script, flag );
		}
	}


	// ////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Build and execute a SELECT statement for a table.
	 * @param table
	 * @param script
	 * @param cursorType
	 * @return RecordSet
	 * @throws Exception
	 */
	private RecordSet buildSelect(
			TableSource table,
			Context script,
			int cursorType )
			throws Exception
	{
		Schema f = script.getSchema();

		// BUILD SQL STATEMENT FOR SELECTING ROWS

		StringBuilder command = new StringBuilder();
		command.append( "SELECT " );

		// FIRST ADD COLUMN LIST, OR ASTERISK IF LIST EMPTY

		List<ColumnDef2> columns = f.getColumns( table.getAlias() );

		// An empty column list behaves like an explicit "*" entry and switches to keys-only
		// output.
		boolean emptyList = ( columns.size() == 0 );
		boolean useKeysOnly = emptyList;
		boolean anyKeys = false;

		for( ColumnDef2 c : columns )
		{
			useKeysOnly = useKeysOnly || StringUtil.isEqual( c.getName(), "*" );
			anyKeys = anyKeys || c.isKey();
		}

		boolean listed = false;

		if( useKeysOnly == true )
		{
			// The selector starts with [*]; key columns, if any, are appended after it, separated
			// by commas.
			command.append( "[*]" );
			listed = true;
		}

		// EITHER LIST EVERYTHING OR JUST KEYS
		if( useKeysOnly == false || anyKeys == true )
		{
			for( ColumnDef2 c : columns )
			{
				// In keys-only mode non-key columns are skipped; otherwise every listed column is
				// emitted.
				if( useKeysOnly == true && c.isKey() == false )
					continue;
				if( listed == true )
					command.append( ", " );
				command.append( c.getExpression() );
				listed = true;
			}
		}

		// ADD TABLE NAME
		command.append( " FROM " ).append( table.getQuotedName( '[', ']' ) );

		// The alias is bracketed as given, so an alias holding ']' is passed into the SQL
		// unchanged.
		if( !StringUtil.isEmpty( table.getAlias() ) )
			command
					.append( " AS [" )
					.append( table.getAlias() )
					.append( "]" );

		// ADD REMAINING CLAUSES
		String extra = script.getClauses( table );
		// A space is always appended, even when the extra clauses are empty.
		command.append( " " ).append( extra );

		// GET ANY OUTSIDE PARAMS
		List params = script.getParameters( table );

		// PREPARE AND EXECUTE
		return source.executeWithParams(
				new Statement( GraphQuery.parse( command.toString() ), 1 ),
				params,
				cursorType );
	}


	/**
	 * Build a command from a model through the nearest provider in the
	 * connection chain.
	 * 
	 * @param model
	 *        The model.
	 * @param settings
	 *        Table setup.
	 * @param cursorType
	 *        Cursor type.
	 * @return The recordset.
	 * @throws Exception
	 */
	protected RecordSet buildFromModel(
			ColumnSource model,
			PropertyHolder settings,
			int cursorType )
			throws Exception
	{
		ConnectionBase c = source;

		// Walks up the parent chain until the parent is a Provider; if none is found the cast
		// below yields null and query throws.
		while( ( c.getParent() != null )
				&& ( !( c.getParent() instanceof Provider ) ) )
			c = c.getParent();

		Provider deb = (Provider) c.getParent();

		// ADD ALL FIELDS OF THE MODEL

		List fields = new ArrayList();

		for( Field f : model.getFields() )
		{
			// Every model field becomes a named parameter carrying its type and current value.
			fields.add( new Param( f.getName(), f.getType(), f.getValue() ) );
		}

		return deb.query( model, fields, cursorType );
	}


	/**
	 * Start the cursor fetching.
	 * @param nc The command.
	 */
	@Override
	protected void start( RecordSet nc ) throws Exception
	{
		nc.open( Flag.DEFAULT );
		// fetchRows returns rows only after start has set this flag.
		fetched = true;
	}


	/**
	 * Fetch the next chunk of rows.
	 * @param nc The command.
	 * @param sink Row buffer.
	 * @return A row buffer or null if no more rows.
	 */
	@Override
	protected RowSink fetchRows( RecordSet nc, RowSink sink )
			throws Exception
	{
		// RETURN NULL IF NC CLOSED OR EOF
		if( nc == null || !fetched || nc.hasRows() != true )
		{
			// Clearing the flag makes every later call return null until start runs again.
			fetched = false;
			return null;
		}

		// GET ROWS
		int count = nc.getRowCount();

		// Each call copies the whole current row set into the sink.
		for( int i = 0; i < count; i++ )
		{
			sink.add( new Value( nc.getRow( i ) ) );
		}

		// DONE
		return sink;
	}


	/**
	 * Set the data listener.
	 * @param nc The command.
	 * @param params The listener.
	 */
	@Override
	protected void bindParams( RecordSet nc, RowListener params )
	{
		nc.setListener( params );
	}
}
