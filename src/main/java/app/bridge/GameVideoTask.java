/*
 * Function0 that performs one of three actions chosen by kind: tearing down the video player for
 * an id, handling an item press in the gamepad overlay, or running a Regex search from an index.
 * The second constructor fixes kind 0 and takes the plugin, the id and a completion function.
 */
package app.bridge;

import com.rallezo.bridge.GameVideoPlugin;

import app.cheats.GamepadOverlay;
import app.cheats.ListScroller;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class GameVideoTask implements Function0 {
    public final int kind;
    public final Object target;
    public final Object callback;
    public final int value;

    public GameVideoTask(int i, int i2, Object obj, Object obj2) {
        this.kind = i2;
        this.target = obj;
        this.callback = obj2;
        this.value = i;
    }
    
    public GameVideoTask(GameVideoPlugin gameVideoPlugin, int i, Function0 functionDispatch) {
        this.kind = 0;
        this.target = gameVideoPlugin;
        this.value = i;
        this.callback = functionDispatch;
    }
    
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                GameVideoPlugin gameVideoPlugin = (GameVideoPlugin) target;
                int intValue = value;
                Function0 functionDispatch = (Function0) callback;
                // The player is stopped before the id-specific action is queued on the render
                // thread, and status is reset to "{}" before the completion function is called.
                gameVideoPlugin.stopPlayer();
                VideoActionTask action = new VideoActionTask(intValue, 1, gameVideoPlugin);
                gameVideoPlugin.runOnRenderThread(new TaskRunner2(gameVideoPlugin, 4, action));
                gameVideoPlugin.statusJson = "{}";
                functionDispatch.invoke();
                return Unit.INSTANCE;
            case 1:
                GamepadOverlay gamepadOverlay = (GamepadOverlay) target;
                ListScroller listScroller = (ListScroller) callback;
                // Pressing the already selected index sends key code 96 with false; any other
                // index moves the selection and sets the focus animation to its end (1.0).
                if (value == listScroller.selected) {
                    gamepadOverlay.handleKeyInput(96, false);
                } else {
                    listScroller.select(value);
                    gamepadOverlay.getFocusAnim().setProgress(1.0f);
                }
                return Unit.INSTANCE;
            default:
                // Kotlin's Regex.find returns the first match at or after index value, or null if
                // there is none.
                return ((Regex) target).find((CharSequence) callback, value);
        }
    }
}
