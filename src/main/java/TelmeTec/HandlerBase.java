package TelmeTec;

/**
 * The empty base of a handler (DefaultEntry); no caller gives it members.
 */
class HandlerBase {
}
