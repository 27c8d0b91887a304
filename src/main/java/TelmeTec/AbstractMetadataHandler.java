package TelmeTec;

/**
 * Base of the $metadata parser: the OData service state (params, version, format, log).
 */
public class AbstractMetadataHandler extends ODataService {
	public AbstractMetadataHandler() throws ODataException {
		super();
	}

	public void setVersionString(String version) throws ODataException {
		setVersion(version);
	}
}
