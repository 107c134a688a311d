package app.cheats;

import android.graphics.Bitmap;

import app.lorbetix.ConfigLayer;
import app.lorbetix.SaveSlot;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * What the overlay needs from the running game. Save, load, frame and output requests answer
 * through callbacks instead of return values. Custom-cheat edits report success as a boolean, and
 * hint takes its duration in milliseconds.
 */
public interface GameHost {
    String gameTitle();
    List cheats();
    SlotFace readSlot(SaveSlot slot);
    void saveSlot(SaveSlot slot, Function1 onDone);
    void loadSlot(SaveSlot slot, Function1 onDone);
    void deleteSlot(SaveSlot slot);
    Bitmap preparedFrame();
    long sessionMs();
    List customCheats();
    BatteryLevel battery();
    int solarLevel();
    boolean solarAvailable();
    boolean motionSourceAvailable();
    String motionSource();
    List motionSourceChoices();
    boolean motionSensitivityAvailable();
    boolean motionCalibrateAvailable();
    boolean calibrateMotion();
    long wallClockMs();
    boolean rtcAvailable();
    int rtcOffsetHours();
    boolean rumbleAvailable();
    void cue(Cue cue);
    void setCheatEnabled(String code, boolean on);
    boolean importCustomCheats(List cheats);
    boolean deleteCustomCheat(String name);
    boolean setCustomEnabled(String name, boolean on);
    String saveCustomCheat(String existing, String name, String code);
    void editCustomName(String name, Function1 result);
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
    void requestFrame(Function1 callback);
    void requestOutput(Function1 callback);
    Pair screenPixels();
    void hint(String text, HintPosition position, long durationMs);
}
