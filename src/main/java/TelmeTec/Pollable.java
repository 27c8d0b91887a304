/*
 * Lets a caller test readiness before fetching a result object.
 */
package TelmeTec;

interface Pollable {
	boolean isReady();

	Object getResult();
}
