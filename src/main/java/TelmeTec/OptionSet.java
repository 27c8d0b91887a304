package TelmeTec;

/**
 * The empty base of an option set (BaseOptions); no caller gives it members.
 */
public class OptionSet {
}
