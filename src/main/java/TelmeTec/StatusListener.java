package TelmeTec;

interface StatusListener
{
    /**
     * This interface is used to provide callbacks
     * with a code, and an optional message
     *
     * @param code The status code of the event
     * @param msg An optional status message
     *
     */
    public void onCodeMessage(int code, String msg);
    /**
     * Callback for events that carry only a code, with no message.
     */
    public void onCode(int code);
}
