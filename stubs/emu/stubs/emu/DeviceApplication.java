// Stand-in for device parts Robolectric lacks: the device's primary shared storage, keystore and media decoder.
package stubs.emu;

import android.app.Application;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The application Robolectric builds for the app (robolectric.properties). A device always has its
 * primary shared storage, which Environment.isExternalStorageManager asks for (FolderSession's
 * all-files permission check); Robolectric's environment starts with none. It also has its
 * "AndroidKeyStore" provider (stubs/keystore), which the sync code keeps its credential key in,
 * its Wi-Fi network (DeviceWifi), which the LAN sync listens on, and its media decoder, which
 * GameVideo's player asks for a clip's length: every clip decodes as one second of video.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("emulated");
        AndroidKeyStoreProvider.install();
        DeviceWifi.connect(this);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
