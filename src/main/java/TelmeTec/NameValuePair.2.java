package TelmeTec;

/**
 * A name and a value.
 */
class NameValuePair
{
    /**
     * Both fields are public, start as null and are read and written directly; no check is made on
     * either.
     */
    public String name;
    public String value;
}
