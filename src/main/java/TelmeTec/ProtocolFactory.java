/*
 * Maps a protocol name, matched regardless of case, to a new MYSQL or TDS server listener
 * reporting to the given trace listener; any other name throws an unsupported-protocol error.
 */
package TelmeTec;

class ProtocolFactory extends BaseFactory{
	public static String MYSQL_PROTOCOL="MYSQL";
	public static String TDS_PROTOCOL="TDS";

	@Override
	public ServerListener create(
		String type,
		TraceListener listener)
		throws ServiceException {
		if(type.equalsIgnoreCase(MYSQL_PROTOCOL)) {
			return new MySqlServer(listener);
		} else if(type.equalsIgnoreCase(TDS_PROTOCOL)) {
			return new TdsServer(listener);
		} else {
			throw Messages.createError(
				"",
				Messages.format(
					"The {0} protocol is not supported in this version of {1}.",
					new Object[]{type,
					type+" Remoting JDBC"}),
				new Object[0]);
		}
	}
}
