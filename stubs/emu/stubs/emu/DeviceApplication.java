// Stand-in for a device part Robolectric lacks: the device's primary shared storage.
package stubs.emu;

import android.app.Application;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application Robolectric builds for the app (robolectric.properties). A device always has its
 * primary shared storage, which Environment.isExternalStorageManager asks for (FolderSession's
 * all-files permission check); Robolectric's environment starts with none.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("emulated");
    }
}
