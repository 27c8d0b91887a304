/*
 * Extends ValueTarget with column-keyed setters for strings, boolean arrays, bytes, keyed integers
 * and indexed values, plus removal by key.
 */
package TelmeTec;

public interface ValueWriter extends ValueTarget
{
	void setStringValue( String columnKey, int setPos, String value );

	void setBooleanArray( String columnKey, int setPos, boolean[] values );

	void setBytesValue( String columnKey, byte[] setBytes, boolean compressBytes );

	void setIntKeyValue( String columnKey, int keyValue, String tableName );

	void setIndexedValue( String indexedValue, int indexPosition, String fixedValue );

	void remove( String columnKey );
}
