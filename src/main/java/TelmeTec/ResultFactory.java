/*
 * Declares a factory that builds result objects from execution context and metadata.
 */
package TelmeTec;

interface ResultFactory
{
	ResultObject create(ExecutionContext executionContext, ResultMetaData metaData) throws ConnectorException;
}
