// Stand-in for a device part Robolectric lacks: a shadow giving ParcelFileDescriptor.detachFd (see the class comment).
package stubs.emu;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the device part of ParcelFileDescriptor.detachFd, which Robolectric lacks: it hands
 * out the raw descriptor of the opened file and keeps that descriptor open after the wrapper is
 * closed, as on a device (EmuActivity passes it to the core stand-in, ShadowNative).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Detached descriptors stay referenced so no cleaner closes them. */
    private static final List<FileDescriptor> detachedFiles = new ArrayList<>();
    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (detachedFiles) {
            detachedFiles.add(getFileDescriptor());
        }
        detached = true;
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
