package TelmeTec;

/** The select as the column binding reads it. */
public interface SelectDescriptor
{
	TableRefs<TableRef> getJoins();
}
