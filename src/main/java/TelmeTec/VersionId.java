package TelmeTec;

/**
 * The identifier of a VersionInfo; its holders only copy it.
 */
class VersionId {

	VersionId copy() {
		return new VersionId();
	}
}
