package TelmeTec;

/**
 * A range of legal sizes in bits: min to max in steps of step (step 0: min only).
 */
class KeySizeSpec {
	int min, max, step;

	KeySizeSpec(int min, int max, int step) {
		this.min = min;
		this.max = max;
		this.step = step;
	}

	int getMin() {
		return min;
	}

	int getMax() {
		return max;
	}

	int getStep() {
		return step;
	}
}
