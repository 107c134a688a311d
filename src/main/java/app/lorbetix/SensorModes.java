/*
 * Holds the selectable mode keys in a fixed order, with auto first.
 */
package app.lorbetix;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 可选的传感器模式键名。
 */
public abstract class SensorModes {
    public static final List<String> SENSOR_MODES = CollectionsKt.listOf(new String[]{"auto", "gyroscope", "accelerometer"});
}
