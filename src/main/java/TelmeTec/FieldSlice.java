package TelmeTec;

/**
 * Where one field of a text row lies in its packet; a length of -1 is NULL.
 */
public class FieldSlice {
	public int offset;
	public int length;
}
