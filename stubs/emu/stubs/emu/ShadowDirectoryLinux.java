// Stand-in for a device part Robolectric lacks: opening a directory to sync it (see the class comment).
package stubs.emu;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device part of Os.open on a directory, which Robolectric's ShadowLinux refuses
 * (it opens every path as a file). The save journal opens its directory read-only only to fsync it
 * after a write; here that gives a descriptor whose fsync and close do nothing, as the host's other
 * native file calls do. Files open as before.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDirectoryLinux extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
