package TelmeTec;

/** Base of the value holders that can be cloned; DEFAULT_VALUE is the value of one made with a name only. */
public class CloneableBase implements Cloneable
{
	static final String DEFAULT_VALUE = "";
}
