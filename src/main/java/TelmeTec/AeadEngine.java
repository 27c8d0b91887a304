package TelmeTec;

/**
 * An authenticated-encryption transform; getTag is the tag it made or checks.
 */
public interface AeadEngine {
	byte[] getTag();
}
