/*
 * Throttles progress reports. Each call receives an index, a done amount and a total, and posts a
 * PackProgressNotice to the host thread only when enough progress or time has passed. The two
 * single-element arrays hold the last reported amount and the clock time of that report between
 * calls.
 */
package app.bridge;

import android.os.SystemClock;

import com.rallezo.bridge.BridgePlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ThrottledFrameCallback implements Function3 {
    public final long[] lastTimes;
    public final long[] lastFrames;
    public final BridgePlugin plugin;

    public ThrottledFrameCallback(long[] jArr, long[] jArr2, BridgePlugin bridgePlugin) {
        this.lastTimes = jArr;
        this.lastFrames = jArr2;
        this.plugin = bridgePlugin;
    }
    
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int intValue = (Integer) obj;
        long longValue = (Long) obj2;
        long longValue2 = (Long) obj3;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long[] jArr = this.lastTimes;
        long last = jArr[0];
        // Reports if nothing has been reported yet (negative last), if progress grew by at least
        // 1048576, if 200 ms have passed, or if a positive total has been reached. For example,
        // last 0, now 500000, total 2000000 and 50 ms later is skipped.
        if (last < 0 || longValue - last >= 1048576 || elapsedRealtime - this.lastFrames[0] >= 200 || (longValue2 > 0 && longValue >= longValue2)) {
            jArr[0] = longValue;
            this.lastFrames[0] = elapsedRealtime;
            this.plugin.runOnHostThread(new PackProgressNotice(this.plugin, intValue, longValue, longValue2));
        }
        return Unit.INSTANCE;
    }
}
