public final class MathUtil {
    public static int sin(int angle) { return 0; }
}
