/*
 * Adds no members of its own to HandlerBase.
 */
package TelmeTec;

class DefaultEntry extends HandlerBase{
}
