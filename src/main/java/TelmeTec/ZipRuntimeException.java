package TelmeTec;

/**
 * Runtime exception that wraps a {@link CertException}.
 */
public class ZipRuntimeException extends RuntimeException {

    private int code;

    /**
     * Finds the first cause that is not a {@link CertException}.
     * @param tran the initial exception.
     * @return the root cause throwable, or null.
     */
    private static Throwable rootCause(final Throwable tran) {
        Throwable th = tran;
        // Skips every nested CertException so the wrapped cause is the first non-CertException, or
        // null if the chain holds only CertExceptions.
        while (th != null && th instanceof CertException) {
            th = th.getCause();
        }
        return th;
    }

    /**
     * Creates a new instance of <code>ZipRuntimeException</code> with cause.
     * @param tr the exception to wrap
     */
    public ZipRuntimeException(final CertException tr) {
        // The message comes from the outer exception, but the cause is the root cause, so
        // intermediate CertExceptions drop out of the stack trace.
        super(tr.getMessage(), rootCause(tr));
        code = tr.getCode();
    }

    /**
     * Gets the code of the original exception.
     * @return the original exception code.
     */
    public int getCode() {
        return code;
    }

}
