package TelmeTec;

/**
 * The connection of a data export: only its properties are used, such as the file it writes.
 */
class ExportContext extends ConnectionContext {

	public ExportContext(String name) {
		super(name);
	}

	@Override
	public RowResolver createRowResolver() {
		StatementFactory factory = new StatementFactory();
		return (source, kind, sql) -> factory.create(source, kind, sql);
	}
}
