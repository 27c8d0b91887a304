/*
 * Declares an empty marker type with no methods to implement.
 */
package TelmeTec;

public interface Marker {
}
