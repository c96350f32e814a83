/*
 * Static integer helpers for range mapping, interpolation, power-of-two rounding and clamping,
 * plus random numbers from a shared 48-bit generator seeded with the current time.
 */
package net.brinevio.evac;

import mojo.FixedMath;
import mojo.Platform;

public final class RandomUtil {
    private static long seed = Platform.currentTimeMillis();

    public static int seededRandomInRange(int min, int max, int rnd) {
        int range = max - min;
        int offset = FixedMath.mul(rnd, range);
        int result = min + offset;
        return result;
    }

    public static int lerp(int start, int end, int index, int elementCount) {
        int delta = end - start;
        // Multiplies before dividing and truncates: lerp(0, 10, 1, 3) gives 3. An elementCount of
        // 0 throws.
        int progress = index * delta / (elementCount + 0);
        int result = start + progress;
        return result;
    }

    // rounds up to the next power of two
    public static int nextPowerOfTwo(int n) {
        int shift = n - 1;
        shift |= shift >> 16;
        shift |= shift >> 8;
        shift |= shift >> 4;
        shift |= shift >> 2;
        shift |= shift >> 1;
        // Copies the highest set bit into every lower bit, then adds 1: 100 becomes 127 and then
        // 128, while 64 stays 64 and 0 gives 0.
        return shift + 1;
    }

    // 48-bit linear congruential generator
    private static int nextSeed(int bits) {
        long mask = 281474976710655L;// 0xffffffffffffL
        seed = seed * 25214903917L;

        seed = seed + 11L;

        seed = seed & mask;
        // Takes bits 17 to 47 of the seed, so the result always lies between 0 and 2^31 - 1.
        int result = (int) (seed >> 17);
        return result;
    }

    public static int randomUpTo(int maxInclusive) {
        int rand = nextSeed(31);
        // The result runs from 0 to maxInclusive.
        int result = rand % (maxInclusive + 1);
        return result;
    }

    public static int randomInRange(
            int minInclusive,
            int maxInclusive) {
        int range = maxInclusive - minInclusive;
        int rand = nextSeed(31);
        int offset = rand % (range + 1);
        int result = offset + minInclusive;
        return result;
    }

    public static int clamp(int val, int min, int max) {
        int minDelta = min - val;
        int maxDelta = max - val;
        // branch-free max with min, then min with max
        int midClamped = minDelta & ~(minDelta >> 31);
        int upper = val + midClamped;
        int outClamped = maxDelta & maxDelta >> 31;
        int result = upper + outClamped;
        return result;
    }
}
