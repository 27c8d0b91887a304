package TelmeTec;

/**
 * The batch operation under the name the insert provider uses.
 */
public class BatchRequest extends BatchResult {
}
