package app.random;

final class BitMixer {
	private BitMixer() {
	}

	/**
	 * Keeps the upper {@code bitCount} bits of {@code value}, moved down to the low end;
	 * a bitCount of 0 gives 0.
	 */
	static int mix(int value, int bitCount) {
		return (value >>> (32 - bitCount)) & (-bitCount >> 31);
	}
}
