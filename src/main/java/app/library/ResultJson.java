/*
 * Holds the set of SyncPhase values counted as active, and converts a SyncLanSide to JSON.
 */
package app.library;

import java.util.Set;

import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResultJson {
    /**
     * The set contains five phases: TRANSFERRING, COMPLETE, PARTIAL, FAILED and PEER_ENDED.
     */
    public static final Set activeStates = ArraysKt.toSet(new SyncPhase[]{SyncPhase.TRANSFERRING, SyncPhase.COMPLETE, SyncPhase.PARTIAL, SyncPhase.FAILED, SyncPhase.PEER_ENDED});

    public static final JSONObject toJson(SyncLanSide side) throws JSONException {
        // Null values become JSONObject.NULL, so both keys are always present. JSONObject.put with
        // a plain null would remove the key instead.
        return new JSONObject()
            .put("savedAt", side.savedAt  != null ? side.savedAt : JSONObject.NULL)
            .put("text", side.text != null ? side.text : JSONObject.NULL);
    }
}
