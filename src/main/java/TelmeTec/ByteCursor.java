package TelmeTec;

// A byte buffer with a current offset into it.
class ByteCursor {
    /**
     * The offset starts at 0 and is expected to stay within the bytes array.
     */
    byte[] bytes;
    int offset = 0;
}
