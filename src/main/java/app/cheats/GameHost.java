/*
 * Contract the cheat overlay uses to reach the running game: it reads title, cheats, save slots,
 * sensors, clock and settings, and asks the host to act on them. Slower work is callback-based:
 * saveSlot, loadSlot, editCustomName, requestFrame and requestOutput hand their result to a Kotlin
 * function instead of returning it, so callers must continue inside that callback. Plain queries
 * such as battery, solarLevel and rtcOffsetHours return their values directly.
 */
package app.cheats;

import android.graphics.Bitmap;

import app.lorbetix.CheatEntry;
import app.lorbetix.ConfigLayer;
import app.lorbetix.SaveSlot;

import app.parse.ImportedCheat;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface GameHost {
    String gameTitle();
    List<CheatEntry> cheats();
    SlotFace readSlot(SaveSlot slot);
    /**
     * onDone receives the Boolean outcome; the method itself returns nothing.
     */
    void saveSlot(SaveSlot slot, Function1<? super Boolean, Unit> onDone);
    void loadSlot(SaveSlot slot, Function1<? super LoadResult, Unit> onDone);
    void deleteSlot(SaveSlot slot);
    Bitmap preparedFrame();
    long sessionMs();
    List<CustomCheatFace> customCheats();
    BatteryLevel battery();
    int solarLevel();
    boolean solarAvailable();
    boolean motionSourceAvailable();
    String motionSource();
    List<String> motionSourceChoices();
    boolean motionSensitivityAvailable();
    boolean motionCalibrateAvailable();
    boolean calibrateMotion();
    long wallClockMs();
    boolean rtcAvailable();
    int rtcOffsetHours();
    boolean rumbleAvailable();
    void cue(Cue cue);
    void setCheatEnabled(String code, boolean on);
    boolean importCustomCheats(List<ImportedCheat> cheats);
    boolean deleteCustomCheat(String name);
    boolean setCustomEnabled(String name, boolean on);
    String saveCustomCheat(String existing, String name, String code);
    void editCustomName(String name, Function1<? super String, Unit> result);
    boolean swapQuickWithPrevious();
    void clearRejected(SaveSlot slot);
    void markRejected(SaveSlot slot);
    boolean chinese();
    void closeMenu();
    void restartGame();
    void confirmExit();
    String romFolder();
    String fileName();
    ConfigLayer layer();
    void applySetting(String key, String value);
    void requestFrame(Function1<? super Bitmap, Unit> callback);
    void requestOutput(Function1<? super FrameBuffers, Unit> callback);
    /**
     * Two pixel dimensions returned as a Kotlin Pair of boxed Integers.
     */
    Pair<Integer, Integer> screenPixels();
    void hint(String text, HintPosition position, long durationMs);
}
