/*
 * Pairs a position array with a value array by shared index; size() counts values only, so
 * positions must be at least as long for position(i) to work.
 */
package TelmeTec;

/** Holds positions together with their values. */
class RowCache
{
	private int[] positions;
	private Object[] values;


	public RowCache( int[] positions, Object[] values )
	{
		this.positions = positions;
		this.values = values;
	}


	public int size()
	{
		return values.length;
	}


	public int position( int i )
	{
		return positions[i];
	}


	public Object value( int i )
	{
		return values[i];
	}
}
