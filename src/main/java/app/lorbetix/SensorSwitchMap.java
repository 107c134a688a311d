/*
 * Builds an int array with one slot per SensorSource value, all zero except index 1, which is set
 * to 1.
 */
package app.lorbetix;

/**
 * 传感器来源 → switch 分支号的对照表。
 */
public abstract class SensorSwitchMap {
    public static final int[] CASES;

    static {
        int[] cases = new int[SensorSource.values().length];
        try {
            SensorSource gyroscope = SensorSource.GYROSCOPE;
            cases[1] = 1;
        } catch (NoSuchFieldError e) {}
        CASES = cases;
    }
}
