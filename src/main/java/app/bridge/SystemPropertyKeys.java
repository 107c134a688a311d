/*
 * Singleton holding a fixed, ordered list of five Android system property names for device model,
 * serial and related identification.
 */
package app.bridge;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SystemPropertyKeys {
    public static final SystemPropertyKeys INSTANCE = new SystemPropertyKeys();
    public static final List DEVICE_PROPERTY_KEYS = CollectionsKt.listOf(new String[]{"ro.fota.device", "ro.product.model", "ro.serialno",
            "ro.boot.serialno", "ro.boot.device_color"});
}
