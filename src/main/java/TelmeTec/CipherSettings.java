/*
 * Holds process-wide settings together with per-instance error and encoding state. Static byte
 * constants and the line and file separators are filled in once at class load. The two static
 * flags choose the platform or FIPS security APIs for every instance, and handleProperty reads or
 * writes them by option name. Each instance holds a lock object that guards its pending errors,
 * plus a StateHolder that stores its charset mode and encoding.
 */
package TelmeTec;

import java.io.File;
import java.util.Locale;

public class CipherSettings {

    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];
    public static final byte[] CR = new byte[1];
    public static final byte[] LF = new byte[1];
    public static final byte[] CRLF = new byte[2];
    public static final byte[] DOUBLE_CRLF = new byte[4];

    public static final String LINE_SEPARATOR;
    public static final byte[] LINE_SEPARATOR_BYTES;
    public static final String FILE_SEPARATOR;

    /**
     * Static initializers run in textual order, so this default of true is set before the static
     * block and can be overridden there on Dalvik.
     */
    public static boolean usePlatformSecurityApi = true;
    public static boolean useFipsCompliantApi;

    /**
     * On a Dalvik VM, enabling the flag throws error 702, while disabling it is always allowed.
     */
    public static void setUsePlatformSecurityApi(boolean enabled) {
        if (enabled) {
            String message = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
            String vmName = System.getProperty("java.vm.name");

            if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
                throw new CertException(702, message);
            }
        }

        usePlatformSecurityApi = enabled;
    }

    static {
        CR[0] = 0x0D;
        LF[0] = 0x0A;
        CRLF[0] = 0x0D;
        CRLF[1] = 0x0A;
        DOUBLE_CRLF[0] = 0x0D;
        DOUBLE_CRLF[1] = 0x0A;
        DOUBLE_CRLF[2] = 0x0D;
        DOUBLE_CRLF[3] = 0x0A;
        // If the system property is missing, "\r\n" is used.
        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = ByteConverter.toBytes(LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;
        String vmName = System.getProperty("java.vm.name");

        if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
            usePlatformSecurityApi = false;
        }

        useFipsCompliantApi = false;
    }

    public boolean finished = false;
    protected StateHolder state = new StateHolder(false);
    protected CertException pendingError = null;
    protected CertException pendingException = null;
    protected boolean ready = false;
    protected Object lock = null;

    /**
     * setLock runs first so that a null lock fails at construction time rather than later inside
     * synchronized blocks.
     */
    protected CipherSettings(Object syncObject) {
        setLock(syncObject);
        setCharsetMode(detectCharsetMode());
    }

    /**
     * The first call passes true to onStateChange and later calls pass false; ready is set even if
     * onStateChange throws.
     */
    public void initialize() {
        try {
            onStateChange(!ready);
        } finally {
            ready = true;
        }
    }

    public void onStateChange(boolean value) {

    }

    public void setLock(Object syncObject) {
        if (syncObject == null) {
            throw new CertException(202, "Synchronization object cannot be null.");
        }

        lock = syncObject;
    }

    /**
     * Locale.equals matches exactly, so only ja_JP and plain ja yield 1; any other variant yields
     * 0.
     */
    protected int detectCharsetMode() {
        Locale locale = Locale.getDefault();

        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setStrict(boolean strict) throws CertException {

    }

    public boolean isBusy() {
        return false;
    }

    public void setCharsetMode(int mode) {
        state.setCharsetMode(mode);
    }

    public int getCharsetMode() {
        return state.getCharsetMode();
    }

    public void setEncoding(String encoding) {
        state.setEncoding(encoding);
    }

    public String getEncoding() {
        return state.getEncoding();
    }

    /**
     * Only the first error is kept until a null clears it, and errors that are not CertException
     * are wrapped in one.
     */
    public void setError(Exception error) {
        synchronized (lock) {
            if (error == null) {
                pendingError = null;
            } else if (pendingError == null) {
                pendingError = (error instanceof CertException) ? (CertException) error : new CertException(error);
            }
        }
    }

    /**
     * pendingError takes priority over pendingException, and at most one of them is thrown per
     * call; the finally block clears the field being thrown, so the same error is never raised
     * twice.
     */
    protected void throwPendingExceptions() throws CertException {
        synchronized (lock) {
            if (pendingError != null) {
                try {
                    throw pendingError;
                } finally {
                    pendingError = null;
                }
            } else if (pendingException != null) {
                try {
                    throw pendingException;
                } finally {
                    pendingException = null;
                }
            }
        }
    }

    /**
     * A get returns the current value as a string, and a set returns "".
     */
    protected String handleProperty(ConfigOption option) throws CertException {
        if (option.matches("UsePlatformSecurityAPI")) {
            if (option.isGet()) {
                return "" + usePlatformSecurityApi;
            }

            setUsePlatformSecurityApi(option.getBooleanValue());
        } else if (option.matches("UseManagedSecurityAPI") || option.matches("UseInternalSecurityAPI")) {
            if (option.isGet()) {
                return "" + !usePlatformSecurityApi;
            }

            setUsePlatformSecurityApi(!option.getBooleanValue());
        } else if (option.matches("UseFIPSCompliantAPI")) {
            if (option.isGet()) {
                return "" + useFipsCompliantApi;
            }

            useFipsCompliantApi = option.getBooleanValue();
            // Setting the flag also switches the default CryptoProvider, so the change applies to
            // every instance.
            CryptoProvider.setDefaultProvider(useFipsCompliantApi);
        } else if (option.matches("CryptoProvider")) {
            if (option.isGet()) {
                return CryptoProvider.getDefaultProvider().getName();
            }

            CryptoProvider.setDefaultProvider((Object) option.getObjectValue());

        } else if (option.matches("charset") || option.matches("encoding")) {
            if (option.isGet()) {
                return getEncoding();
            }

            setEncoding(option.getStringValue());
        } else if (option.matches("charsetmode")) {
            if (option.isGet()) {
                return "" + getCharsetMode();
            }

            setCharsetMode(option.getIntValue());
        } else {
            // Unmatched names raise error 202, the same code used for a null lock.
            throw new CertException(202, "Unknown config property name \"" + option.getName() + "\".");
        }
        return "";
    }

    public String getProperty(String setting) throws CertException {
        // ConfigOption parses the setting string, and its isGet result decides whether
        // handleProperty reads or writes the value.
        return handleProperty(new ConfigOption(setting));
    }

    public void logEvent(int code, String message) {
    }

    /**
     * Returns the number of UTF-16 code units and throws on a null string.
     */
    public int getLength(String text) {
        return text.length();
    }

    /**
     * Comparison is lexicographic by char value, so "B" sorts before "a".
     */
    public int compare(String first, String second) {
        return first.compareTo(second);
    }
}
