package TelmeTec;

/**
 * Finds the Java types a script names: in this program's classes, or in a jar it loads.
 */
interface TypeFinder {

	TypeFinder loadJar(String path) throws ModException;

	/** The type by its full name, or null when there is none. */
	MethodLookup findType(String fullName, int atIndex) throws ModException;
}
