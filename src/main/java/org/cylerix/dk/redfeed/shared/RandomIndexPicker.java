/*
 * Draws from a seeded Random, so equal seeds replay the same picks, and stores the last pick to
 * steer away from it.
 */
package org.cylerix.dk.redfeed.shared;

import java.util.Random;

/**
 * Picks random indexes in [0, n); a pick never repeats the previous one when n > 1,
 * so each step shows a new line.
 */
public class RandomIndexPicker {

    private final Random random;
    private int last = -1;

    public RandomIndexPicker(long seed) {
        random = new Random(seed);
    }

    public int pick(int n) {
        // n must be positive, since nextInt throws otherwise.
        int index = random.nextInt(n);
        if (n > 1 && index == last) {
            // Shifts by 1 to n-1 places modulo n: n=5, last=3 yields 4, 0, 1 or 2.
            index = (index + 1 + random.nextInt(n - 1)) % n;
        }
        last = index;
        return index;
    }
}
