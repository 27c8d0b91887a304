package TelmeTec;

/**
 * What a VersionInfo is made from: an identifier with major and minor version numbers.
 */
interface VersionSource {

	VersionId getId();

	short getMajor();

	short getMinor();
}
