// Stand-in for androidx.profileinstaller's ProfileVersion: only writeProfile, the R8-merged name of
// ProfileInstaller.writeProfile(Context) that launch/ProfileWriteRunnable calls. No ART profile
// exists on this host, so nothing is written.
package androidx.profileinstaller;

import android.content.Context;

public class ProfileVersion {
    private ProfileVersion() {
    }

    public static void writeProfile(Context context) {
    }
}
