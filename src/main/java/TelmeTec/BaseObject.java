package TelmeTec;

/**
 * The empty base object (DefaultBase); no caller gives it members.
 */
class BaseObject {
}
