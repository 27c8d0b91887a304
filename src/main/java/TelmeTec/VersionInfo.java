package TelmeTec;

/**
 * Version information: an identifier with major and minor version numbers.
 */
class VersionInfo
{
  /**
   * The version identifier
   */
  public VersionId id;
  /**
   * The major version number
   */
  public short major;
  /**
   * The minor version number
   */
  public short minor;


  /**
   * Construct a blank version info
   */
  public VersionInfo() {}


  /**
   * Construct a version info object from a <code>VersionSource</code>
   *
   * @param source the object providing the version information
   */
  public VersionInfo(VersionSource source)
  {
    // source must not be null.
    this.id = source.getId();
    this.major = source.getMajor();
    this.minor = source.getMinor();
  }


  public VersionInfo copy()
  {
    VersionInfo copy = new VersionInfo();
    copy.major = this.major;
    copy.minor = this.minor;
    // A null id throws NullPointerException here. major and minor are primitives and copied by
    // value.
    copy.id = this.id.copy();
    return copy;
  }
}
