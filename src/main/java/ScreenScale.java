/**
 * Holds the shared pixel ratio, multiplier over divisor, starting at one to one.
 */
public final class ScreenScale extends FontBase {

    public static int scaleDivisor = 1;
    public static int scaleMultiplier = 1;

}
