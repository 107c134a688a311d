package app.library;

public abstract class ResultCodeSwitchMap {
    public static final int[] $SwitchMap$app$library$ResultCode;

    static {
        // Table sized to the number of SyncCompatibility constants; unset slots stay 0. A
        // NoSuchFieldError leaves its slot at 0 instead of failing class initialisation.
        int[] map = new int[SyncCompatibility.values().length];
        try {
            SyncCompatibility code = SyncCompatibility.OK;
            map[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SyncCompatibility code = SyncCompatibility.OK;
            map[3] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$library$ResultCode = map;
    }
}
