// Stand-in for androidx.profileinstaller's initializer (the ART profile installer, not used by this
// app): only the nested helper that the library fragment androidx/profileinstaller/a_2 calls.
package androidx.profileinstaller;

import android.os.Handler;
import android.os.Looper;

public class ProfileInstallerInitializer {
    static class Handler28Impl {
        private Handler28Impl() {
        }

        public static Handler createAsync(Looper looper) {
            return Handler.createAsync(looper);
        }
    }
}
