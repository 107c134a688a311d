// Stand-in for the Godot engine's runtime plug-in: the R8-renamed proxy call that project code makes,
// answering nothing.
package org.godotengine.godot.plugin;

import java.io.IOException;
import java.lang.reflect.Method;

public class AndroidRuntimePlugin {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Object b(String[] names, long handle, Object proxy, Method method, Object[] args) throws IOException {
            return null;
        }
    }
}
