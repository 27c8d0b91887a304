/*
 * Holds one compile-time boolean switch, ENABLED, set to true.
 */
package TelmeTec;

public class FeatureFlags {
	public static final boolean ENABLED = true;

}
