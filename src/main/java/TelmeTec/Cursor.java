/*
 * A result set over AuthContext rows that arrive in pages. rowIndex walks the current page and
 * rowOffset counts the rows of earlier pages. When a page runs out, next() replays a cached Page
 * or asks the FetchState's handler for another batch. populateColumns resolves each statement
 * column into a ColumnInfo once per page. getValue uses that entry to take the cell's text from
 * the row, apply the cell's value, converter or formatter, and convert the result to the requested
 * SQL type. Fetching past the first page needs both a connection and a FetchState supplied through
 * setState.
 */
package TelmeTec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class Cursor extends BaseResultSet {

	protected List<AuthContext> rows;
	private FetchState state;
	private ColumnInfo[] columns;
	private int resultType = -1;
	/**
	 * Number of rows in pages before the current one; getRow adds it and absolute subtracts it.
	 */
	private int rowOffset = 0;
	/**
	 * Position within the current page; -1 means before its first row.
	 */
	protected int rowIndex = -1;
	/**
	 * Non-null only when pages are cached, and then index 0 holds the first page.
	 */
	private List<Page> pages;
	private int pageIndex = 0;
	protected List<Binder> binders = new ArrayList<Binder>();
	private boolean qualifiedNames = false;
	private boolean useAlternateName = false;

	public Cursor() {
	}

	public Cursor(List<AuthContext> rows, SqlStatement statement, AbstractConnection connection,
			StatementHandle statementHandle) throws Exception {
		// Defaults: result type -1, no page cache, unqualified names, alternate name on.
		this(rows, statement, connection, statementHandle, -1, false, false, true);
	}

	public Cursor(List<AuthContext> rows, SqlStatement statement, AbstractConnection connection,
			StatementHandle statementHandle, int resultType, boolean cachePages, boolean qualifiedNames,
			boolean useAlternateName) throws Exception {
		super(statement, connection, statementHandle);
		this.rows = rows;
		this.resultType = resultType;
		this.qualifiedNames = qualifiedNames;
		this.useAlternateName = useAlternateName;
		populateColumns();

		// Caching needs a connection, since without one no further page can be fetched.
		if ((connection != null) && (cachePages)) {
			pages = new ArrayList<Page>();
			pages.add(new Page(columns, rows));
		}
	}

	@Override
	public void addBinder(Binder binder) {
		// Null binders and binders already registered are ignored, so each one runs once per
		// fetch.
		if (binder == null) {
			return;
		}

		if (binders.contains(binder)) {
			return;
		}

		binders.add(binder);
	}

	@Override
	public boolean previous() throws Exception {
		if (rows == null) {
			return false;
		}
		// Moves back only within the current page; it never returns to an earlier page, and row 0
		// answers false.
		if (rowIndex > 0) {
			rowIndex--;
			return true;
		}
		return false;
	}

	@Override
	public boolean next() throws Exception {
		if (rows == null) {
			return false;
		}

		if (rowIndex < rows.size() - 1) {
			rowIndex++;
			return true;
		}
		// Past the end of the page, the next cached page is replayed if there is one, and the
		// finished page's size is added to rowOffset: leaving a 50-row first page gives rowOffset
		// 50 and rowIndex 0 on the second.
		pageIndex++;
		if ((pages != null) && (pageIndex < pages.size())) {
			rowOffset += rows.size();
			columns = pages.get(this.pageIndex).columns;
			rows = pages.get(this.pageIndex).rows;
			rowIndex = 0;
			return true;
		}

		if ((state == null) || (connection == null)) {
			return false;
		}

		GraphQuery text = state.getSqlText();
		long startTime = state.getStartTime();
		
		rowOffset += rows == null ? 0 : rows.size();
	    long cur = System.currentTimeMillis();
	   
		List<AuthContext> rs = fetchNext();
		DefaultPropertiesApplier.logQueryProgress(connection, text, 0, state, rs.size(), cur, rowOffset, startTime);
		
		// An empty batch leaves an empty current page and reports the end.
		if (rs.size() == 0) {
			rows = rs;
			rowIndex = 0;
			return false;
		}
		
		rows = rs;
		// Keys are recomputed because each batch may carry a different name index, and the new
		// page is cached so absolute(-1) can replay it.
		populateColumns();
		rowIndex = 0;

		if (pages != null)
			pages.add(new Page(columns, rows));
		return true;
	}

	@Override
	public boolean absolute(int row) throws Exception {
		// Row -1 with a cache rewinds to the first page, before its first row.
		if (this.pages != null && row == -1 && this.pages.size() > 0) {
			this.columns = this.pages.get(0).columns;
			this.rows = this.pages.get(0).rows;
			this.pageIndex = 0;
			this.rowOffset = 0;
			this.rowIndex = -1;
		}
		// row becomes a page-local index, and only -1 up to the page's last row is accepted: with
		// rowOffset 100 and 50 rows, 120 gives index 20, while 80 throws.
		int idx = row - this.rowOffset;
		if (idx >= -1 && idx < this.rows.size()) {
			this.rowIndex = idx;
			return true;
		}
		throw new QueryException("QueryResultSet",
				Messages2.format("Index out of range: The index must be between 1 and {0}.", 0, rows.size()));
	}

	@Override
	public void clear() throws Exception {
		this.columns = null;
		this.rows = null;
		this.rowIndex = -1;
		this.rowOffset = 0;

		this.pages = null;
		this.pageIndex = 0;

		super.clear();
	}

	@Override
	public int getRow() throws QueryException {
		// Zero-based across pages: the first row of the second 50-row page reports 50.
		return this.rowOffset + this.rowIndex;
	}

	@Override
	public BaseResultSet duplicate() throws Exception {
		Cursor d = new Cursor();
		this.copyInto(d);
		return d;
	}

	@Override
	public int getResultType() {
		return resultType;
	}

	@Override
	protected void copyInto(BaseResultSet cursor) {
		// The copy shares rows, pages, state and columns with this cursor; only the binder list is
		// copied, so binders added to one cursor are not seen by the other.
		Cursor b = (Cursor) cursor;
		b.resultType = this.resultType;
		b.rows = this.rows;
		b.state = this.state;
		b.columns = this.columns;
		b.rowIndex = this.rowIndex;
		b.rowOffset = this.rowOffset;
		b.pages = this.pages;
		b.pageIndex = this.pageIndex;
		b.qualifiedNames = this.qualifiedNames;
		b.useAlternateName = this.useAlternateName;
		b.binders = new ArrayList<Binder>(this.binders);
		super.copyInto(cursor);
	}

	@Override
	protected Object getValue(int column, int sqlType, int subType) throws Exception {
		// -1 means neither next() nor absolute() has placed the cursor on a row.
		if (rowIndex == -1) {
			throw new QueryException("CBaseResultSet",
					Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
		}
		Cell cell = ((ColumnBase) statement.getColumns().get(column)).getCell();
		if (cell == null)
			return null;

		if ((rows == null) || (rows.get(rowIndex) == null)) {
			return null;
		}

		ColumnInfo header = columns[column];
		AuthContext data = rows.get(rowIndex);
		// A null key, or a name missing from the row's index, gives -1, which leaves the value
		// null unless a later step sets it.
		int index = header.key == null ? -1 : data.getNameIndex().getOrDefault(header.key, -1);
		String value = null;
		int code;

		if (index > -1) {
			Vector v = data.getValues();
			if (v.size() > index) {
				boolean max = false;
				if (this.connection != null) {
					// When connection.maxRows is set, character columns at page-local rows from
					// maxRows onward read as a fixed placeholder string instead of data.
					max = (this.connection.maxRows != -1)
							&& ((sqlType == Types.VARCHAR) || (sqlType == Types.LONGVARCHAR) || (sqlType == Types.CHAR))
							&& (rowIndex >= this.connection.maxRows);
				}

				value = max ? "N/A-Trial Version" : (String) v.get(index);
			}
		} else if (!data.hasColumnMap()) {
			value = data.getFormatter().format(header.descriptor, true);
		}
		// A value attached to the cell replaces whatever the row supplied.
		if (cell.hasValue && cell.valueInfo != null) {
			value = ValueConverter.toText(cell.valueInfo.getValue(null));
		}

		if ((cell.converter != null) && (cell.convertFlag)) {
			try {
				code = -1;
				if (cell.converter.getTypeInfo() != null)
					code = cell.converter.getTypeInfo().getCode();

				Object o = cell.converter.convert(data);
				// When the converter's type code equals the requested SQL type, its object is
				// returned unchanged; otherwise its text is formatted like any other value.
				if (code == sqlType)
					return o;

				value = ValueConverter.toText(o);
			} catch (Exception ex) {

				throw new QueryException("", DatabaseException.describe(ex));
			}

		} else if ((cell.formatter != null) && (cell.formatFlag)) {
			// The formatter applies only when no enabled converter does.
			value = cell.formatter.format(null);
		}
		try {
			return ValueConverter.format(value, sqlType, subType);
		} catch (Exception ex) {
			// For types that isIgnoredType accepts, a formatting failure is logged and read as
			// null; for other types it propagates.
			if (isIgnoredType(sqlType)) {
				if (this.connection != null)
					this.connection.logMessage(DatabaseException.describe(ex), 0);
				return null;
			}
			throw ex;
		}
	}

	List<AuthContext> getRows() {
		return rows;
	}

	void setRows(List<AuthContext> newRows) {
		rows = newRows;
	}

	@Override
	public int size() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	FetchState getState() {
		return state;
	}

	@Override
	void setState(FetchState state) {
		this.state = state;
	}

	protected void populateColumns() throws QueryException {
		HashMap names = null;
		// Names are collected from every row of the page, but only when the first row has a column
		// map.
		if (this.rows != null && this.rows.size() > 0 && this.rows.get(0).hasColumnMap()) {
			names = new HashMap();
			for (AuthContext row : this.rows)
				names.putAll(row.getNameIndex());
		}
		this.columns = new ColumnInfo[this.statement.getColumns().size()];
		boolean bake = this.statement.isQualifiedNames();
		for (int o = 0; o < this.statement.getColumns().size(); o++) {
			ColumnInfo col = new ColumnInfo();
			Cell cell = ((ColumnBase) this.statement.getColumns().get(o)).getCell();
			if (cell == null) {
				// A column without a cell gets an empty entry, so positions still match the
				// statement's columns.
				this.columns[o] = col;
				continue;
			}
			if (names != null && cell.name != null) {
				String index;
				// When the statement qualifies names and this cursor does not, keys take the form
				// "table.column", using the schema name when useAlternateName is set: table Orders
				// and cell Id give "orders.id".
				if (!this.qualifiedNames && bake) {
					String table = this.useAlternateName ? cell.getTable().getSchemaName() : cell.getTable().getTableName();
					index = (table + "." + cell.name).toLowerCase();
				} else {
					index = cell.name.toLowerCase();
				}

				// Falls back to the unmodified cell name when the lower-cased key is absent, then to
				// the name of the column an alias stands for.
				String own = cell.getDescriptor().getColumnName() == null ? null : cell.getDescriptor().getColumnName().toLowerCase();
				col.key = !names.containsKey(index) && names.containsKey(cell.name) ? cell.name
						: !names.containsKey(index) && names.containsKey(own) ? own : index;
			} else {
				String index;
				String tbl;
				// Without a column map, the descriptor is looked up by the qualified or plain
				// name, taking the table name from describe info when the cell has none.
				if (bake) {
					tbl = cell.getTable().getTableName();
					if (tbl == null) {
						DescribeInfo c = this.statement.getDescribeInfo();
						if (c != null)
							tbl = c.getTableName();
					}
					index = tbl + "." + cell.name;
				} else {
					index = cell.name;
				}

				if (index != null) {
					tbl = StringUtils.normalizeIdentifier(index, true);

					if ((cell != null) && ((col.descriptor = ColumnResolver.findColumn(tbl)) == null)) {
						// On a miss, cell.name is upper-cased on the cell itself and the lookup is
						// retried with it, so later reads of that cell see the changed name.
						cell.name = StringUtils.toUpperCaseName(cell.name);
						col.descriptor = ColumnResolver.findColumn(cell.name);
					}
				}
			}
			this.columns[o] = col;
		}

	}

	private List<AuthContext> fetchNext() throws QueryException {
		if (state == null) {
			// With no state there is nothing to fetch, so an empty list is returned.
			return new ArrayList<AuthContext>();
		}

		AbstractQueryHandler handler = (AbstractQueryHandler) state.getHandler();
		GraphQuery text = state.getSqlText();
		Statement s = new Statement(text, 1);

		try {

			int options = 0;
			if ((text != null) && (text.getParameters() != null))
				options = 4;
			// Binders run before each fetch.
			for (int i = 0; i < binders.size(); i++) {
				((Binder) binders.get(i)).bind();
			}

			List<AuthContext> rs = handler.executeOrBatch(s, state.getParams(), 0, state.getTableName(),
					state.getOptions(), options, CallType.CALL_TABLE_DATA);
			// The last row of a non-empty batch seeds the next FetchState; an empty batch resets
			// the handler and drops the state, so the next call to next() stops.
			if (rs.size() > 0) {
				state = handler.buildNextRows((AuthContext) rs.get(rs.size() - 1), state.getOptions(),
						state.getTableName(), s, state.getParams(), state.getStartTime());
			} else {
				handler.resetNextRows();
				state = null;
			}
			return rs;
		} catch (Exception ex) {
			// Failures are logged on the connection and rethrown as QueryException.
			connection.logMessage("Error: " + StringUtils.errorMessage(ex), 0);
			throw new QueryException("", DatabaseException.describe(ex));
		}
	}

	/**
	 * Per-column resolution: key is the name of the value in each row, or null when the descriptor
	 * is used instead.
	 */
	class ColumnInfo {

		public String key;

		public ColumnDescriptor descriptor;

		ColumnInfo() {

		}
	}

	/**
	 * False until the first call to hasRows.
	 */
	private boolean pageRead;

	/** The first call takes the page the cursor was made with; each later call fetches the next page. */
	@Override
	public boolean hasRows() throws Exception {
		if (pageRead) {
			// Moving to the last row makes next() leave this page and load the next one.
			rowIndex = size() - 1;
			if (!next()) {
				return false;
			}
		}
		pageRead = true;
		return size() > 0;
	}

	@Override
	public Object getRow(int row) throws Exception {
		// row is page-local, and rowIndex stays on it after the call.
		rowIndex = row;
		Object[] values = new Object[columns.length];
		for (int c = 0; c < values.length; c++) {
			values[c] = getValue(c);
		}
		return values;
	}

	/**
	 * Snapshot of one page's columns and rows, kept so the page can be replayed.
	 */
	class Page {

		public ColumnInfo[] columns;

		public List<AuthContext> rows;

		public Page(ColumnInfo[] columns, List<AuthContext> rows) {
			this.columns = columns;
			this.rows = rows;
		}
	}

}
