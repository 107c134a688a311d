/*
 * Map from String keys to StaticLayout values that drops its eldest entry once it holds more than
 * eight; with accessOrder true, reads refresh an entry so the least recently used one goes first.
 * The overrides check types, so lookups with other key or value types return null, false or the
 * default without reaching the map.
 */
package app.cheats;

import android.text.StaticLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StaticLayoutCache extends LinkedHashMap {
    public StaticLayoutCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final Object remove(Object key) {
        return key instanceof String ? (StaticLayout) super.remove((String) key) : null;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (key instanceof String) {
            return value instanceof StaticLayout && super.remove((String) key, (StaticLayout) value);
        }
        return false;
    }

    @Override
    public final boolean containsKey(Object key) {
        return key instanceof String && super.containsKey((String) key);
    }

    @Override
    public final boolean containsValue(Object value) {
        return value instanceof StaticLayout && super.containsValue((StaticLayout) value);
    }

    @Override
    public final Object get(Object key) {
        return key instanceof String ? (StaticLayout) super.get((String) key) : null;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        return key instanceof String ? (StaticLayout) super.getOrDefault((String) key, (StaticLayout) defaultValue) : defaultValue;
    }

    // Keeps at most 8 layouts.
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // Checked after each insertion, so a ninth put briefly holds nine entries before the
        // eldest is removed.
        return super.size() > 8;
    }
}
