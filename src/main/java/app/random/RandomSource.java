package app.random;

/**
 * A source of random ints.
 */
public abstract class RandomSource {
	/** A random int whose low bits are mixed according to {@code bitCount}. */
	public abstract int nextMixedInt(int bitCount);

	/** A random int over the whole int range. */
	public abstract int nextInt2();

	/** A random int from 0 (inclusive) to {@code bound} (exclusive). */
	public abstract int nextBoundedInt(int bound);
}
