package TelmeTec;

/**
 * The empty base of a set of defaults (LibraryDefaults); no caller gives it members.
 */
class DefaultsBase {
}
