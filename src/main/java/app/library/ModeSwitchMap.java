/*
 * Builds a lookup table at class load that maps OpState ordinals to small case numbers.
 */
package app.library;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$library$CheckState;

    static {
        // Sized to the count of OpState constants; ordinals 0, 1 and 2 map to 1, 2 and 3, and
        // every other slot stays 0.
        int[] checkStates = new int[OpState.values().length];
        try {
            // Each write sits in its own try, so a NoSuchFieldError from a missing constant skips
            // only that one entry.
            checkStates[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            OpState state = OpState.CHECKING;
            checkStates[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            OpState state = OpState.CHECKING;
            checkStates[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] videoStatuses = new int[ErrorReason.values().length];
        try {
            videoStatuses[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            // Writes index 10, so ErrorReason needs at least 11 constants. A shorter enum throws
            // ArrayIndexOutOfBoundsException, which these catches do not handle.
            videoStatuses[10] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[4] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[5] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[6] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[7] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ErrorReason status = ErrorReason.NOT_VIDEO;
            videoStatuses[8] = 10;
        } catch (NoSuchFieldError e) {}
        // Publishes the OpState table once the static block has filled it.
        $SwitchMap$app$library$CheckState = checkStates;
    }
}
