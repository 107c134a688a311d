// Stand-in for androidx.savedstate's SavedStateRegistry (not used by this app): the members the
// savedstate fragment in app/bridge/AppHelpers.kt calls; runOnNextRecreation() is R8's form without
// the class argument. Nothing is ever restored here.
package androidx.savedstate;

import android.os.Bundle;

public final class SavedStateRegistry {
    public Bundle consumeRestoredStateForKey(String key) {
        return null;
    }

    public void runOnNextRecreation() {
    }
}
