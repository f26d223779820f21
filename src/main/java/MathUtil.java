import java.util.Random;

/**
 * This class contains some quick math utilities
 */
class MathUtil {

    /**
     * A table of sine values between 0 and 90 degrees.
     */
    final static int [] sineTable =
    {
		0,   2,   3,   5,   6,   8,   9,   11,  13,  14,
		16,  17,  19,  20,  22,  23,  25,  27,  28,  30,
		31,  33,  34,  36,  37,  39,  40,  42,  43,  45,
		46,  48,  49,  50,  52,  53,  55,  56,  58,  59,
		60,  62,  63,  64,  66,  67,  68,  70,  71,  72,
		74,  75,  76,  78,  79,  80,  81,  82,  84,  85,
		86,  87,  88,  89,  91,  92,  93,  94,  95,  96,
		97,  98,  99,  100, 101, 102, 103, 104, 105, 106,
		106, 107, 108, 109, 110, 111, 111, 112, 113, 114,
		114, 115, 116, 116, 117, 118, 118, 119, 119, 120,
		121, 121, 122, 122, 122, 123, 123, 124, 124, 125,
		125, 125, 126, 126, 126, 126, 127, 127, 127, 127,
		127, 128, 128, 128, 128, 128, 128, 128, 128,

    };

    /**
     * The table is filled from a fixed seed, so its contents are the same on every run.
     */
    static byte[] noiseTable = new byte[256];
    static Random random = new Random();
    static
    {
        // A seeded random number generator that remains in a
        // constant sequence to provide a constant noise table.
        Random rand = new Random(0L);
        for (int i = 0, c = noiseTable.length; i < c; i++) {
			noiseTable[i] = (byte)rand.nextInt();
		}
    }

    public static byte maskedNoise(int v, int mask) {
        // Masking with 0xff already gives 0 to 255, so the negative branch is never taken.
        int idx = v & 0xff;
        if (idx < 0) {
			idx = 256 + idx;
		}
        return (byte)(noiseTable[idx] & mask);
    }

    /**
     * Adds an offset to an angle and wraps the result around the 512 positions of the circle.
     *
     * @param v the index to wrap.
     * @param limit the offset to add.
     * @return the wrapped index.
     */
    public static int wrapIndex(int v, int limit) {
		// The result stays in 0 to 511 only while v + limit is at least -512.
		return (512 + v + limit) % 512;
    }

    /**
     * Looks up the sine in the sine table. It uses values
     * between 0 - 511 for the angle positions around the circle.
     *
     * @param angle the angle in 512ths around the circle.
     * @return the sine value at that angle position.
     */
    public static int sineValue(int angle) {
        // The table covers a quarter circle (0 to 128) with 128 standing for 1.0; the other
        // quadrants are mirrored from it, for example sineValue(200) = sineTable[56] = 81.
        int curve = 0;
        if (angle < 0) {
			curve = sineValue(angle + 512);
        } else if (angle <= 128) {
			curve = sineTable[angle];
        } else if (angle <= 256) {
			curve = sineTable[256 - angle];
        } else if (angle <= 384) {
			curve = -sineTable[angle - 256];
        } else if (angle <= 512) {
			curve = -sineTable[512 - angle];
        } else {
			curve = sineValue(angle - 512);
        }
        return curve;
    }

    /**
     * Calculates the cosine based on the value for the sine table.
     * This uses 512 entries for 360 degrees, fixed point precision is 7 bits.
     * @param angle The angle in 512ths around the circle, a right angle is 128.
     * @return The value for the cosine of the angle.
     */
    public static int cosValue(int angle) {
        // Adding 128 shifts by a right angle, so cosValue(0) = sineValue(128) = 128.
        return sineValue(angle + 128);
    }

    /**
     * Just like <code>Math.abs()</code> but for long integers.
     *
     * @param l The value to make absolute.
     * @return The absolute value.
     */
    public static long absLong(long l) {
		if (l < 0) {
			return -l;
		}
		return l;
	}

    /**
     * Returns a random number in the range from <code>a</code> to b.
     * @param a The excluded lower bound of the range.
     * @param b The included upper bound of the range.
     * @return a random number in the range (a,b].
     */
    public static int randomRange(int a, int b) {
        // The >>> 1 keeps the value non-negative; b must be greater than a, or the modulo divides
        // by zero.
        return b - (random.nextInt() >>> 1) % (b - a);
    }

    /**
     * Same as <code>Math.signum()</code> but this is using fixed point longs.
     *
     * @param l The fixed point value to get the sign for.
     * @return -1, 0 or 1.
     */
    public static int signumLong(long l) {
        if (l < 0) {
			return -1;
        } else if (l > 0) {
			return 1;
        }
        return 0;
    }

    /**
     * Clamps the given value between the lower and upper inclusive bounds.
     *
     * @param v the value to be clamped.
     * @param lower the bottom end of the range.
     * @param upper the top end of the range.
     * @return the clamped value.
     */
    public static int clamp(int v, int lower, int upper) {
        return Math.min(Math.max(v, lower), upper);
    }

    /**
     * Calculates the integer square root, working down two bits at a time.
     * @param v the value to calculate the square root of.
     * @return the square root of that value.
     */
    public static int isqrt(int v) {
        // The root as we work it out.
        int r = 0;
        // Starting prediction.
        int z = 1 << 30;
        // This returns the floor of the root, for example isqrt(10) = 3; negative input gives 0.
        while (z >= 1) {
			// Sum to produce the square root candidate.
			int t = r + z;
			// Halve the result.
			r >>>= 1;
			// If the value is greater than the candidate.
			if (v >= t) {
				// Substract the candidate and contribute to the root.
				v -= t;
				r += z;
			}
			// Move on to the next value.
			z >>>= 2;
        }
        return r;
    }

    /**
     * Calculates the integer square root of a long, working down two bits at a time.
     * @param v the long value to calculate the square root of.
     * @return the square root of that value.
     */
    public static long isqrtLong(long v) {
        // The root as we work it out.
        long r = 0;
        // Starting prediction.
        long z = 1L << 62;
        while (z >= 1) {
			// Sum to produce the square root candidate.
			long t = r + z;
			// Halve the result.
			r >>>= 1;
			// If the value is greater than the candidate.
			if (v >= t) {
				// Substract the candidate and contribute to the root.
				v -= t;
				r += z;
			}
			// Move on to the next value.
			z >>>= 2;
        }
        return r;
    }

    /**
     * Calculates the sum of a given array of bytes.
     *
     * @param b an array of bytes.
     * @return the sum total value of all values in the array.
     */
    public static int sumBytes(byte [] b) {
        int sum = 0;
        if (b == null) {
			return 0;
		}
        for (byte v : b) {
			// Bytes are signed, so values of 0x80 and above subtract from the sum.
			sum += v;
		}
        return sum;
    }
}
