/*
 * Runs a query and, when the target URL names a protocol, copies its rows into a CSV data source,
 * returning the insert count instead of the rows. execute picks the target path from the first
 * non-empty source. Without a protocol it requires SELECT INTO support and the query result is
 * returned as is; with one, it wraps the statement for the configured dialect. buildResult then
 * creates the target table and inserts each row through a parameterized statement. It reads the
 * protocol and source fields that execute sets, so execute must run first.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.List;

class CsvExportCommand extends BaseCommand{
	private TableSource settings;
	private String url;
	private String protocol;
	private String source;

  @Override
  protected void execute() throws Exception {
    CommandInfo info = context.getInfo();
    settings = info.getTable();
    url = info.getUrl();
    // The first non-empty of the command URL, table URL, connection string and source URL becomes
    // the target path.
    String path = url;
    TableSource table = settings;
    if (StringUtil.isEmpty(path)) {
      path = table.getUrl();
    }
    if (StringUtil.isEmpty(path)) {
      path = table.getConnectionString();
    }
    if (StringUtil.isEmpty(path)) {
      path = table.getSourceUrl();
    }
    String[] parts = splitUrl(path);
    if (parts != null && (parts.length == 2)) {
      protocol = parts[0];
      source = parts[1];
    }
    if (StringUtil.isEmpty(protocol)) {
      boolean supportsInto = Config.CONFIG.isEnabled(SettingKeys.SupportSQLSelectInto);
      if (!supportsInto) {
        throw new ServiceException("", ErrorFactory.format("Invalid database URL: '{0}'", new Object[] { path }));
      }
    } else {
      // The configured dialect and the command's catalog shape the SQL, and the wrapped statement
      // replaces the context used by the base execute.
      Query writer = Query.of(Config.CONFIG.getValue(SettingKeys.Dialect)).withCatalog(info.getCatalogName());
      writer.setStatement(context.getStatement());
      context = SqlText.of(writer);
    }
    super.execute();
  }

  @Override
  protected RecordSet buildResult() throws Exception {
    RecordSet results = super.buildResult();
		if (StringUtil.isEmpty(protocol)) return results; //we are using SELECT INTO syntax
		Source dest = openCsvSource(protocol, source);
		// Closing ends any earlier writing; the CREATE TABLE below opens the file again.
		dest.close();
		
		ColumnInfo[] columns = results.getColumns();
		SqlText sql = SqlText.of(buildColumnDefinitions(settings, columns));
		Statement create = new Statement(sql, 1);
		dest.executeWithParams(create, null, 0);
		
		sql = SqlText.of(buildInsertTemplate(settings, columns));
		Statement insert = new Statement(sql, 1);
		dest.execute(insert);

		// Parameters follow column order, so the g-th result value fills the g-th "?" placeholder
		// of the insert template.
		List fields = createFieldList(columns);
		int insertCount = 0;
		while (results.advance()) {
			for (int g = 0; g < fields.size(); g++) {
				Param p = (Param) fields.get(g);
				p.setValue(results.getValue(g));
			}
			UpdateCountResult ar = dest.executeWithParams(insert, fields, 0);
			// Each row runs the insert once, and its update count is added to the total.
			insertCount += ar.getUpdateCount();
		}
		
		dest.reset();
		return new UpdateCountResult(insertCount);
	}
	
	private static String buildColumnDefinitions(TableSource settings, ColumnInfo[] columns) throws Exception {
		Query query = Query.create();
		query.setStatement(new CreateTableStatement(null));
		query.setTable(settings);
		TableRefs definitions = new TableRefs();
		for (int g = 0; g < columns.length; g++) {
			ColumnInfo column = columns[g];
			ColumnDef definition = new ColumnDef();
			definition.name = column.getName();
			// Size, scale and precision are passed as decimal text, e.g. a size of 50 becomes
			// "50".
			definition.size = "" + column.getSize();
			definition.scale = "" + column.getScale();
			definition.precision = "" + column.getPrecision();
			definition.extra = column.getExtra();
			definitions.add(definition);
		}
		query.setColumns(definitions);
		return query.toSql();
	}
	
	private static String buildInsertTemplate(TableSource settings, ColumnInfo[] columns) throws Exception {
		Query query = Query.create();
		query.setStatement((TableDescriptor) new InsertCommand(null));
		query.setTable(settings);
		TableRefs assignments = new TableRefs();
		for (int g = 0; g < columns.length; g++) {
			ColumnInfo column = columns[g];
			assignments.add(new ColumnAssignment(column.getName(), new Field("?")));
		}
		query.setValues(assignments);
		query.setParams(assignments);
		return query.toSql();
	}
	
	private static List<Param> createFieldList(ColumnInfo[] columns) {
		List fields = new ArrayList();
		for (int g = 0; g < columns.length; g++) {
			ColumnInfo column = columns[g];
			fields.add(new Param(column.getName(), column.getType(), null));
		}
		return fields;
	}
	
	private static Source openCsvSource(String protocol, String path) throws Exception{
		if (protocol.equalsIgnoreCase("csv")) {
			CsvSource csv = new CsvSource(null);
			ConnectionContext ctx = new ExportContext("Data Export Provider");
			// The path is kept as the _connection property and is also read as name/value rows
			// that become further connection properties. Rows read before a parse error stay set.
			ctx.setProperty("_connection", path);
			CsvReader p = new CsvReader(path);
			try {
				while (true) {
					CsvRow row = p.readRow();
					if (row == null) break;
					ctx.setProperty(row.name, row.value);
				}
			} catch (Exception e) {
				// ignore any parse errors
			}
			csv.setConnection(ctx);
			return csv;
		} else {
			// Only the csv protocol, in any letter case, is accepted.
			throw new ServiceException("", ErrorFactory.format("Invalid database URL: '{0}'", new Object[] { protocol }));
		}
	}

  private static String[] splitUrl(String path) {
    int ix = -1;
    if (path != null) ix = path.toLowerCase().indexOf("://");

    String[] result = null;

    if (ix > -1) {
      result = new String[] { path.substring(0, ix), path.substring(ix + 3, path.length()) };
    }

    return result;
  }

}
