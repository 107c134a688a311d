package app.language;

import app.bridge.LazyInitializer;

import kotlin.Lazy;
import java.util.Map;
import java.util.Set;
import kotlin.LazyKt;

/** The two default configurations, each built lazily on first use. */
public abstract class Defaults {

    /**
     * Both fields are static, so each configuration is shared across the process once built.
     */
    public static final Lazy<Map<String, String>> primary = (Lazy) LazyKt.lazy(new LazyInitializer(7));

    public static final Lazy<Set<String>> secondary = (Lazy) LazyKt.lazy(new LazyInitializer(8));

}
