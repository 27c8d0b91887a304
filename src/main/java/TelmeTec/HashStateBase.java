/*
 * Package-private subclass of HashEngine that adds no members or behavior.
 */
package TelmeTec;

class HashStateBase extends HashEngine
{

}
