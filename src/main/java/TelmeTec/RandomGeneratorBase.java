package TelmeTec;

/**
 * Random source: fillBytes fills a whole array; fillRandom is the same request under the
 * provider's other name.
 */
public abstract class RandomGeneratorBase {
	public abstract void fillBytes(byte[] bytes);

	public void fillRandom(byte[] bytes) {
		fillBytes(bytes);
	}
}
