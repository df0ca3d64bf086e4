/*
 * Linear scans over int arrays for the minimum, the maximum and whether a value is present; none
 * of them changes the array. Board.tryMove uses contains to tell a piece's new cells from the
 * cells it already holds.
 */
package and.common;

public class ArrayUtils {

    public static int min(int[] values) {
        // Seeding from the first element means an empty array throws
        // ArrayIndexOutOfBoundsException, and a one-element array returns that element without
        // entering the loop.
        int min = values[0];
        for (int i = 1; i < values.length; i++) {
            if (min > values[i]) {
                min = values[i];
            }
        }
        return min;
    }

    public static int max(int[] values) {
        int max = values[0];
        for (int i = 1; i < values.length; i++) {
            if (max < values[i]) {
                max = values[i];
            }
        }
        return max;
    }

    public static boolean contains(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }
}
