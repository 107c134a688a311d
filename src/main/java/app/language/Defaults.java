package app.language;

import app.bridge.LazyInitializer;

import kotlin.Lazy;
import kotlin.LazyKt;

/** The two default configurations, each built lazily on first use. */
public abstract class Defaults {

    /**
     * Both fields are static, so each configuration is shared across the process once built.
     */
    public static final Lazy primary = LazyKt.b(new LazyInitializer(7));

    public static final Lazy secondary = LazyKt.b(new LazyInitializer(8));

}
