// Stand-in for the Godot engine's plug-in registry: the plug-ins that the host activity loaded, by name.
package org.godotengine.godot.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GodotPluginRegistry {
    private static final GodotPluginRegistry INSTANCE = new GodotPluginRegistry();
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

    public static GodotPluginRegistry getPluginRegistry() {
        return INSTANCE;
    }

    public synchronized GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Collection<GodotPlugin> getAllPlugins() {
        return new java.util.ArrayList<>(plugins.values());
    }

    public synchronized void register(GodotPlugin plugin) {
        plugins.put(plugin.getPluginName(), plugin);
    }

    public synchronized void unregister(GodotPlugin plugin) {
        plugins.remove(plugin.getPluginName(), plugin);
    }
}
