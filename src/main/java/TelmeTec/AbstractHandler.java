/*
 * Declares an abstract handler type that adds nothing to BaseHandler.
 */
package TelmeTec;

public abstract class AbstractHandler extends BaseHandler {

}
