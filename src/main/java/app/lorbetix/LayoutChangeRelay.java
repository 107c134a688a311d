/*
 * Layout listener that forwards each change, with all nine position arguments unchanged, to a
 * static handler picked by index: index 0 calls placeSplash with view as an ImageView and payload
 * as a Bitmap, any other index calls GodotActivity.f with payload as a GodotActivity.
 */
package app.lorbetix;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.rallezo.emu.EmuActivity;

import org.godotengine.godot.GodotActivity;

public final class LayoutChangeRelay implements View.OnLayoutChangeListener {
    public final View view;
    public final Object payload;
    public final int index;

    public LayoutChangeRelay(View view, Object payload, int index) {
        this.index = index;
        this.view = view;
        this.payload = payload;
    }

    /**
     * content is the view whose layout changed; the stored view is passed alongside it.
     */
    @Override
    public final void onLayoutChange(View content, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (index) {
            case 0:
                EmuActivity.placeSplash((ImageView) view, (Bitmap) payload, content, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            default:
                GodotActivity.f(view, (GodotActivity) payload, content, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
        }
    }
}
