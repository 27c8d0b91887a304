/*
 * A concrete subclass of BaseObject that adds no members of its own.
 */
package TelmeTec;

class DefaultBase extends BaseObject {}
