package TelmeTec;

import java.util.List;

/** A connection in a caller chain that answers a statement model (a sequence or metadata model) itself. */
public interface Provider
{
	RecordSet query(ColumnSource model, List fields, int cursorType) throws Exception;
}
