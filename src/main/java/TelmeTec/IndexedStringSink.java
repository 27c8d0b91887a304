/*
 * Callback contract: receives strings paired with a position, or a bare integer index.
 */
package TelmeTec;

public interface IndexedStringSink {
    void accept(int position, String index);

    void acceptIndex(int index);
}
