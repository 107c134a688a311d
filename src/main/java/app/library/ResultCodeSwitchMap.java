package app.library;

public abstract class ResultCodeSwitchMap {
    public static final int[] $SwitchMap$app$library$ResultCode;

    static {
        // Table sized to the number of ResultCode constants; unset slots stay 0. A
        // NoSuchFieldError leaves its slot at 0 instead of failing class initialisation.
        int[] map = new int[ResultCode.values().length];
        try {
            ResultCode code = ResultCode.OK;
            map[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ResultCode code = ResultCode.OK;
            map[3] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$library$ResultCode = map;
    }
}
