package TelmeTec;

/** A parsed statement as the TDS user-name procedure reads it: the table (or procedure) it names. */
public interface ParsedQuery
{
	TableSource getTableSource();
}
