package com.rallezo.emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.cheats.GamepadOverlay;
import app.cheats.SaveStatesScreen;
import app.cheats.SlotStatus;
import app.lorbetix.SaveSlot;
import com.rallezo.bridge.LauncherHost;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import stubs.emu.ShadowNative;

/** The in-game jobs of EmuActivity, started from the intent the Bridge plug-in sends. */
@RunWith(RobolectricTestRunner.class)
public class EmuJobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private LauncherHost host;
    private ShadowActivity.IntentForResult sent;
    private ActivityController<EmuActivity> game;
    private EmuActivity emu;
    private String id;

    @Before
    public void play() throws Exception {
        host = new LauncherHost();
        File roms = temp.newFolder("roms");
        LauncherHost.rom(roms, "a.gba", "BTSE");
        id = host.addAndScan(roms);
        assertEquals("", host.bridge.play(id));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        host.await("play intent", () -> (started[0] = host.started()) != null);
        sent = started[0];
        game = Robolectric.buildActivity(EmuActivity.class, sent.intent).setup();
        emu = game.get();
        host.await("core running", () -> emu.emuRunning);
    }

    private void key(int code, int action) {
        long now = SystemClock.uptimeMillis();
        emu.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
        ShadowNative.awaitIdle();
        host.await("key", () -> true);
    }

    private void press(int code) {
        key(code, KeyEvent.ACTION_DOWN);
        key(code, KeyEvent.ACTION_UP);
    }

    private static GamepadOverlay overlay(View view) {
        if (view instanceof GamepadOverlay) return (GamepadOverlay) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GamepadOverlay found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static app.cheats.FpsOverlayView fpsView(View view) {
        if (view instanceof app.cheats.FpsOverlayView) return (app.cheats.FpsOverlayView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                app.cheats.FpsOverlayView found = fpsView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Takes frames, as the display does, until the core's counter moves past [frame]. */
    private void runPast(long frame) {
        host.await("frames", () -> emu.preparedFrame() != null && ShadowNative.frameCount() > frame);
    }

    /** Saves the core's state to slot 1 through the activity and waits until it is written. */
    private void saveSlot1() {
        boolean[] saved = new boolean[1];
        emu.saveSlot(SaveSlot.SLOT1, ok -> {
            saved[0] = ok;
            return null;
        });
        host.await("slot saved", () -> saved[0]);
    }

    /** The texts the open menu draws, and its pictures as "bitmap@" and their identity. */
    private List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        overlay(emu.getWindow().getDecorView()).draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint p) {
                texts.add(text);
            }

            @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint p) {
                texts.add("bitmap@" + System.identityHashCode(bitmap));
            }
        });
        return texts;
    }

    @Test
    public void menuOpensAndMovesFocusWithKeys() {
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        assertTrue(emu.menuOpen);
        assertTrue(ShadowNative.isPaused());
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        assertEquals(View.VISIBLE, menu.getVisibility());
        int before = menu.getItems().get(0).getPage().selected;
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(before + 1, menu.getItems().get(0).getPage().selected);
        // The footer's key cells (30 tall: shadow, then face) are drawn unpressed: face above shadow.
        List<Float> tops = new ArrayList<>();
        menu.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
                if (r.height() == 30f) tops.add(r.top);
            }
        });
        assertFalse(tops.isEmpty());
        for (int i = 0; i + 1 < tops.size(); i += 2) assertTrue(tops.get(i + 1) < tops.get(i));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(emu.menuOpen);
    }

    @Test
    public void slotSaveAndLoadRoundTripTheCoreState() throws Exception {
        runPast(0);
        saveSlot1();
        // The save page shows a slot saved again under a new picture path.
        String shot = new JSONObject(host.bridge.save_page(id)).getJSONArray("slots").getJSONObject(1).getString("shot_path");
        runPast(ShadowNative.frameCount() + 5);
        saveSlot1();
        assertNotEquals(shot, new JSONObject(host.bridge.save_page(id)).getJSONArray("slots").getJSONObject(1).getString("shot_path"));
        long at = ShadowNative.frameCount();
        runPast(at + 5);
        Object[] loaded = new Object[1];
        emu.loadSlot(SaveSlot.SLOT1, result -> {
            loaded[0] = result;
            return null;
        });
        host.await("slot loaded", () -> loaded[0] != null);
        assertTrue(ShadowNative.frameCount() < at + 5);
    }

    /** Settings > FPS on: the counter shows the rate the core reports. */
    @Test
    public void fpsCounterShowsTheCoreRate() {
        emu.applySetting("fps", "on");
        app.cheats.FpsOverlayView fps = fpsView(emu.getWindow().getDecorView());
        host.await("fps shown", () -> "60.0".equals(fps.getFpsText()));
    }

    @Test
    public void customCheatIsAcceptedOrRefused() {
        assertNull(emu.saveCustomCheat(null, "bad", "not a code"));
        String id = emu.saveCustomCheat(null, "lives", "82000000 0063");
        assertNotNull(id);
        assertTrue(emu.setCustomEnabled(id, true));
        ShadowNative.awaitIdle();
        assertEquals(1, ShadowNative.activeCheats().size());
        // An address:value code reaches the core in the decoder's codebreaker form.
        String assign = emu.saveCustomCheat(null, "byte", "02000000:63");
        assertTrue(emu.setCustomEnabled(assign, true));
        ShadowNative.awaitIdle();
        assertTrue(ShadowNative.activeCheats().contains("32000000 0063"));
    }

    /** Cheats > Custom cheats > Y edits a saved cheat; Save writes its changed codes. */
    @Test
    public void editedCheatCodesAreSaved() {
        emu.saveCustomCheat(null, "lives", "82000000 0063");
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_BUTTON_Y);
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        ((app.cheats.CheatEditorScreen) menu.getItems().get(menu.getItems().size() - 1)).getCheat().setBody("82000000 0099");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("82000000 0099", emu.customCheats().get(0).getOriginal());
    }

    @Test
    public void keyMappingMovesAButton() {
        emu.applySetting("keymap", "19=up,20=down,21=left,22=right,99=a,97=b,108=start,109=select");
        int a = 1 << 8;
        key(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.ACTION_DOWN);
        assertEquals(a, ShadowNative.heldKeys() & a);
        key(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.ACTION_UP);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
        assertEquals(0, ShadowNative.heldKeys() & a);
    }

    /** A tap on the Restart row behind its open dialog leaves the dialog open (only its choices answer). */
    @Test
    public void tapBehindADialogDoesNotAnswerIt() {
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        for (int i = 0; i < 5; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        assertTrue(menu.getAsking());
        drawnTexts();
        float s = menu.getMetrics().scale, x = 100f * s, y = (150f + 5 * 42f + 18f) * s;
        long t = SystemClock.uptimeMillis();
        menu.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(menu.getAsking());
        assertTrue(emu.menuOpen);
    }

    /** Settings > Button mapping: each row shows its button, and the page its footer. */
    @Test
    public void keyMapRowsShowTheirButtons() {
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_BUTTON_A);
        List<String> drawn = drawnTexts();
        assertTrue(drawn.containsAll(Arrays.asList("\u2191", "X")));
        // and its footer note (following the global mapping)
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        assertTrue(drawn.contains(menu.getItems().get(menu.getItems().size() - 1).getFooter().getSecond()));
    }

    /** Settings: right gives the first row (picture) a value of the game's own; Y follows the global value again. */
    @Test
    public void settingOwnValueAndFollowAgain() {
        String global = emu.layer().value("picture");
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(emu.layer().has("picture"));
        assertNotEquals(global, emu.layer().value("picture"));
        // The help line names the game's own value.
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        String help = menu.getItems().get(menu.getItems().size() - 1).getHelpText();
        assertTrue(help, help.endsWith(": " + emu.layer().value("picture")));
        press(KeyEvent.KEYCODE_BUTTON_Y);
        assertFalse(emu.layer().has("picture"));
        assertEquals(global, emu.layer().value("picture"));
    }

    @Test
    public void exitReturnsAResult() throws Exception {
        emu.confirmExit();
        host.await("finished", () -> emu.isFinishing());
        ShadowActivity shadow = shadowOf(emu);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals("user", data.getStringExtra("exit_reason"));
        assertTrue(data.hasExtra("play_time_ms"));
        host.returnResult(sent.intent, shadow.getResultCode(), data);
        host.await("play_finished", () -> host.signal("play_finished") != null);
        // The settled session no longer holds the save page's restores back.
        assertFalse(new JSONObject(host.bridge.save_page(id)).getBoolean("unsettled"));
    }

    /** A resume write that fails keeps the game open; the writer lives on, so the next exit saves and finishes. */
    @Test
    public void exitAfterAFailedResumeWrite() {
        runPast(0);
        File blocker = new File(sent.intent.getStringExtra("save_dir"), sent.intent.getStringExtra("save_base") + ".resume.tmp");
        assertTrue(blocker.mkdir());
        emu.confirmExit();
        host.await("play resumed", () -> !ShadowNative.isPaused());
        assertFalse(emu.isFinishing());
        assertTrue(blocker.delete());
        emu.confirmExit();
        host.await("finished", () -> emu.isFinishing());
    }

    /**
     * Select+X loads the quick slot. A quick save by Select+Y cannot finish here: its journal's
     * header literals are blanked in the code, so the quick file is laid down from a slot save.
     */
    @Test
    public void quickLoadByHotkeyRestoresTheCoreState() throws Exception {
        quickLoadBy(() -> press(KeyEvent.KEYCODE_BUTTON_X));
    }

    /** Select held with the hat's up (a joystick's D-pad) gives that direction's select binding. */
    @Test
    public void quickLoadBySelectAndHatDirection() throws Exception {
        emu.applySetting("keymap", "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,19+select=quick_load");
        quickLoadBy(() -> {
            MotionEvent.PointerCoords hat = new MotionEvent.PointerCoords();
            hat.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
            long t = SystemClock.uptimeMillis();
            emu.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {hat}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        });
    }

    private void quickLoadBy(Runnable chord) throws Exception {
        runPast(0);
        saveSlot1();
        long at = ShadowNative.frameCount();
        File slot = new File(sent.intent.getStringExtra("save_dir")).listFiles((d, n) -> n.endsWith(".slot1"))[0];
        Files.copy(slot.toPath(), new File(slot.getParent(), slot.getName().replace(".slot1", ".quick")).toPath());
        runPast(at + 5);
        key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        chord.run();
        key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_UP);
        host.await("quick loaded", () -> ShadowNative.frameCount() < at + 5);
    }

    /** Select+L1 held steps the core back; on release the point is held, and A resumes play there. */
    @Test
    public void rewindStepsBackAndResumesOnConfirm() {
        // The overlay asks for a frame from each frame while rewinding; a paused choreographer
        // waits for the looper's clock, so await's idleFor stays bounded.
        ShadowChoreographer.setPaused(true);
        runPast(20);
        long at = ShadowNative.frameCount();
        key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN);
        host.await("stepped back", () -> emu.preparedFrame() != null && emu.rewind.getConfig().ago >= 3);
        key(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP);
        key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_UP);
        host.await("held", () -> emu.rewind.getPreviewing());
        assertEquals(at, ShadowNative.frameCount());
        press(KeyEvent.KEYCODE_BUTTON_A);
        host.await("resumed", () -> !emu.rewind.getPreviewing());
        long back = ShadowNative.frameCount();
        assertTrue(back < at);
        runPast(back);
    }

    /** Menu > Saves > Slot 1 > Save writes the slot; back on the saves screen the slot shows filled. */
    @Test
    public void slotSaveThroughTheSavesScreen() {
        runPast(0);
        press(KeyEvent.KEYCODE_BUTTON_MODE);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_BUTTON_A);
        File dir = new File(sent.intent.getStringExtra("save_dir"));
        host.await("slot written", () -> dir.listFiles((d, n) -> n.endsWith(".slot1")).length == 1);
        press(KeyEvent.KEYCODE_BUTTON_B);
        GamepadOverlay menu = overlay(emu.getWindow().getDecorView());
        SaveStatesScreen saves = (SaveStatesScreen) menu.getItems().get(menu.getItems().size() - 1);
        assertEquals(SlotStatus.READY, saves.getSlotState(SaveSlot.SLOT1).getStatus());
        List<String> drawn = drawnTexts();
        assertTrue(drawn.contains(saves.describeSlot(saves.getSlotState(SaveSlot.SLOT1))));
        assertTrue(drawn.contains("bitmap@" + System.identityHashCode(saves.getBitmaps().get(SaveSlot.SLOT1))));
    }
}
