/*
 * Dynamic-proxy handler that forwards every proxied call to AndroidRuntimePlugin.Companion.b,
 * together with the stored names and native handle, and returns that method's result.
 */
package events;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.godotengine.godot.plugin.AndroidRuntimePlugin;

public final class PluginInvocationHandler implements InvocationHandler {
    public final String[] names;
    public final long handle;

    public PluginInvocationHandler(long handle, String[] names) {
        this.names = names;
        this.handle = handle;
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] objArr) throws IOException {
        return AndroidRuntimePlugin.Companion.b(this.names, this.handle, obj, method, objArr);
    }
}
