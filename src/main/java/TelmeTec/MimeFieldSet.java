/*
 * Holds ten text buffers and copies the non-empty ones into a HeaderTarget. The getters return
 * each buffer's bytes through readBytes, clearAll empties every buffer, and copyTo moves the
 * filled buffers into the target before always calling MimeFieldUtil.postProcess on it.
 */
package TelmeTec;

public class MimeFieldSet extends BaseFieldSet {

	private TextBuffer primary = new TextBuffer();
	private TextBuffer secondary = new TextBuffer();
	private TextBuffer tertiary = new TextBuffer();
	private TextBuffer quaternary = new TextBuffer();
	private TextBuffer extra = new TextBuffer();
	private TextBuffer extraTwo = new TextBuffer();
	private TextBuffer extraThree = new TextBuffer();
	private TextBuffer extraFour = new TextBuffer();
	private TextBuffer extraFive = new TextBuffer();
	private TextBuffer extraSix = new TextBuffer();
	/**
	 * A counter kept apart from the buffers; it changes only through setCount, and the constructor
	 * sets it to zero.
	 */
	private int count;

	public MimeFieldSet() {
		this.clearAll();
		count = 0;
	}

	public byte[] getPrimary() {
		return this.readBytes(primary);
	}

	public byte[] getSecondary() {
		return this.readBytes(secondary);
	}

	// reads the fourth buffer
	public byte[] getTertiary() {
		return this.readBytes(quaternary);
	}

	// reads the third buffer
	public byte[] getQuaternary() {
		return this.readBytes(tertiary);
	}

	public byte[] getExtra() {
		return this.readBytes(extra);
	}

	public byte[] getExtraTwo() {
		return this.readBytes(extraTwo);
	}

	public byte[] getExtraThree() {
		return this.readBytes(extraThree);
	}

	public byte[] getExtraFour() {
		return this.readBytes(extraFour);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		count = value;
	}

	public void copyTo(HeaderTarget headerTarget) {
		this.copyTo(headerTarget, true);
	}

	/**
	 * Only buffers with content overwrite target fields, so an empty buffer leaves the target's
	 * existing value in place. When requireExtra is false, only primary and secondary are copied,
	 * but postProcess still runs.
	 */
	public void copyTo(HeaderTarget headerTarget, boolean requireExtra) {
		if (primary.length() > 0) headerTarget.primary = this.getPrimary();

		if (secondary.length() > 0) headerTarget.secondary = this.getSecondary();

		if (requireExtra) {
			if (extraFour.length() > 0) headerTarget.extraFour = this.getExtraFour();

			// Because getQuaternary reads the third buffer and getTertiary reads the fourth, each
			// target field here still receives the buffer of the same name.
			if (tertiary.length() > 0) headerTarget.tertiary = this.getQuaternary();

			if (quaternary.length() > 0) headerTarget.quaternary = this.getTertiary();

			if (extra.length() > 0) headerTarget.extra = this.getExtra();

			if (extraTwo.length() > 0) headerTarget.extraTwo = this.getExtraTwo();

			if (extraThree.length() > 0) headerTarget.extraThree = this.getExtraThree();
		}

		MimeFieldUtil.postProcess(headerTarget);
	}

	public void clearAll() {
		primary.clear();
		secondary.clear();
		tertiary.clear();
		quaternary.clear();
		extra.clear();
		extraTwo.clear();
		extraThree.clear();
		extraFour.clear();
		extraFive.clear();
		extraSix.clear();
	}

	public boolean isEmpty() {
		// Consults eight buffers; extraFive and extraSix do not affect the result.
		return secondary.length() <= 0 && primary.length() <= 0 && tertiary.length() <= 0 && quaternary.length() <= 0 && extra.length() <= 0 && extraTwo.length() <= 0 && extraThree.length() <= 0 && extraFour.length() <= 0;
	}

	private byte[] readBytes(TextBuffer buffer) {
		return buffer.toBytes();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
