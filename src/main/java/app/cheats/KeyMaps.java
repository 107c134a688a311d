/*
 * Static key tables plus a converter from a KeyMap to triples. keyRows lists each bindable
 * controller key twice, first alone and then combined with Select, except Select itself, giving 14
 * plain and 13 Select rows. keyNames lists the action names a key can map to, and dpadNames is a
 * ten-name subset of them. toTriples flattens bindings into a set, so their list order and
 * duplicates drop out.
 */
package app.cheats;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.lorbetix.KeyBinding;
import app.lorbetix.KeyMap;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class KeyMaps {
    public static final List<KeyRow> keyRows;
    public static final List<String> keyNames;
    public static final Set dpadNames;

    static {
        // The second block repeats the first thirteen key codes with withSelect true; Select has
        // no Select-combined row.
        List rows = CollectionsKt.listOf(
                new KeyRow(KeyEvent.KEYCODE_DPAD_UP, false),
                new KeyRow(KeyEvent.KEYCODE_DPAD_DOWN, false),
                new KeyRow(KeyEvent.KEYCODE_DPAD_LEFT, false),
                new KeyRow(KeyEvent.KEYCODE_DPAD_RIGHT, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_A, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_B, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_X, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_Y, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_L1, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_R1, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_L2, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_R2, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_START, false),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_SELECT, false),
                new KeyRow(KeyEvent.KEYCODE_DPAD_UP, true),
                new KeyRow(KeyEvent.KEYCODE_DPAD_DOWN, true),
                new KeyRow(KeyEvent.KEYCODE_DPAD_LEFT, true),
                new KeyRow(KeyEvent.KEYCODE_DPAD_RIGHT, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_A, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_B, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_X, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_Y, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_L1, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_R1, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_L2, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_R2, true),
                new KeyRow(KeyEvent.KEYCODE_BUTTON_START, true)
        );
        keyRows = rows;
        keyNames = CollectionsKt.listOf(
                "", "up", "down", "left", "right", "a", "b", "l", "r", "start", "select",
                "turbo_a", "turbo_b", "turbo_l", "turbo_r", "fast_forward", "rewind",
                "quick_save", "quick_load");
        // Ten of the nineteen keyNames entries; the turbo names, fast_forward, rewind, quick_save
        // and quick_load are excluded.
        dpadNames = ArraysKt.toSet(new String[]{"up", "down", "left", "right", "a", "b", "l", "r", "start", "select"});
    }

    public static final Set toTriples(KeyMap map) {
        Object bindings = map.bindings;
        // Presized to the bindings count when they form a Collection, else to 10.
        List triples = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) bindings, 10));
        for (Iterator it = ((Iterable) bindings).iterator(); it.hasNext(); ) {
            KeyBinding kb = (KeyBinding) it.next();
            triples.add(new Triple(kb.keyCode, kb.withSelect, kb.action));
        }
        // Kotlin toSet keeps first-seen order and collapses bindings with equal key code, Select
        // flag and action into one triple.
        return CollectionsKt.toSet(triples);
    }
}
