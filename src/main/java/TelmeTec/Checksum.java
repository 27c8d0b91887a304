package TelmeTec;

public interface Checksum {
	void update(byte[] buffer, int offset, int length);

	long getValue();
}
