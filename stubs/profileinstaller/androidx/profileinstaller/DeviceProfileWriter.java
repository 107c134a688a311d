// Stand-in for androidx.profileinstaller's DeviceProfileWriter: only a, the R8-renamed body of its
// result lambda (it hands the result to the writer's diagnostics) that launch/DispatchRunnable calls.
// No diagnostics listen here.
package androidx.profileinstaller;

import java.io.Serializable;

public class DeviceProfileWriter {
    public static void a(DeviceProfileWriter writer, int code, Serializable data) {
    }
}
