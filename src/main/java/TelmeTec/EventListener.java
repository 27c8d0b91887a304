/*
 * Callback contract with two overloads: code with message, or amount with code.
 */
package TelmeTec;

public interface EventListener {
    void onEvent(int code, String message);
    void onEvent(long amount, int code);
}
