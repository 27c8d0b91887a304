package TelmeTec;

import java.util.ArrayList;

/** The rows a table command has read. */
public class RowSink extends ArrayList<Value>
{
	private static final long serialVersionUID = 1L;
}
