/*
 * Callback contract: receives one string token together with its integer position per call.
 */
package TelmeTec;

public interface StringIndexSink {
    void accept(int position, String token);
    
}
