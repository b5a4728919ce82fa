/*
 * Sends each RandomSource request to the Random that subclasses return from getRandom().
 */
package app.random;

import java.util.Random;

// Random source backed by a java.util.Random instance.
public abstract class JavaRandomSource extends RandomSource {
	@Override
	public int nextMixedInt(int bitCount) {
		return BitMixer.mix(getRandom().nextInt(), bitCount);
	}

	@Override
	public int nextInt2() {
		return getRandom().nextInt();
	}

	@Override
	public int nextBoundedInt(int bound) {
		// Random.nextInt(bound) yields 0 to bound-1 and rejects a non-positive bound.
		return getRandom().nextInt(bound);
	}

	public abstract Random getRandom();
}
