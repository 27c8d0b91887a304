package TelmeTec;

/**
 * ResponseHandler under the name OdataTablesReader gives it.
 */
public interface MetadataEventHandler extends ResponseHandler {
}
