/**
 * Fixed-point trigonometry: an angle of 65536 is a full turn and results are scaled to -64..64.
 */
public final class MathUtil {
    // 64 * sin over a quarter turn, in 16 steps (index 16 is the quarter turn itself).
    private static final byte[] QUARTER_SINE = {0, 6, 12, 19, 24, 30, 36, 41, 45, 49, 53, 56, 59, 61, 63, 64, 64};

    /**
     * The sine of angle, 64 steps to a turn: 16384 gives 64, 32768 gives 0, 49152 gives -64.
     */
    public static int sin(int angle) {
        int step = (angle >> 10) & 63;
        int index = step & 15;
        switch (step >> 4) {
            case 0:
                return QUARTER_SINE[index];
            case 1:
                return QUARTER_SINE[16 - index];
            case 2:
                return -QUARTER_SINE[index];
            default:
                return -QUARTER_SINE[16 - index];
        }
    }
}
