// Stand-in for androidx.lifecycle's SavedStateHandleController (internal in
// lifecycle-viewmodel-savedstate): the members the savedstate fragment in app/bridge/AppHelpers.kt
// calls, with attachToLifecycle in that fragment's (lifecycle, registry) order. Attaching only marks it.
package androidx.lifecycle;

import androidx.savedstate.SavedStateRegistry;

public final class SavedStateHandleController {
    private final String key;
    private final SavedStateHandle handle;
    private boolean isAttached;

    public SavedStateHandleController(String key, SavedStateHandle handle) {
        this.key = key;
        this.handle = handle;
    }

    public boolean isAttached() {
        return isAttached;
    }

    public void attachToLifecycle(Lifecycle lifecycle, SavedStateRegistry registry) {
        if (isAttached) throw new IllegalStateException("Already attached to lifecycleOwner");
        isAttached = true;
    }
}
