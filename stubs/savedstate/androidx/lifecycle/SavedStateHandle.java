// Stand-in for androidx.lifecycle's SavedStateHandle (lifecycle-viewmodel-savedstate): only the two
// constructors that app/lorbetix/EmuHelpers.createHandle calls; it keeps the given values.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateHandle {
    private final Map<String, Object> regular;

    public SavedStateHandle(Map<String, ?> initialState) {
        regular = new LinkedHashMap<>(initialState);
    }

    public SavedStateHandle() {
        regular = new LinkedHashMap<>();
    }
}
