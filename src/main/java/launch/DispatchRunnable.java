/*
 * Runnable that passes its int argument and payload to one of three static methods chosen by kind,
 * namely DeviceProfileWriter.a, EmuActivity.onPreviewFrame or Godot.a, after casting owner and
 * payload to the types each one expects.
 */
package launch;

import android.view.View;

import androidx.profileinstaller.DeviceProfileWriter;

import com.rallezo.emu.EmuActivity;

import app.cheats.FrameBuffers;

import java.io.Serializable;

import org.godotengine.godot.Godot;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final int argument;
    public final Object payload;

    /**
     * Parameter order differs from field order: the first int is the argument and the second is
     * the kind.
     */
    public DispatchRunnable(int i, int i2, Object obj, Object obj2) {
        this.kind = i2;
        this.owner = obj;
        this.argument = i;
        this.payload = obj2;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DeviceProfileWriter.a((DeviceProfileWriter) owner, argument, (Serializable) payload);
                return;
            case 1:
                EmuActivity.onPreviewFrame((EmuActivity) owner, argument, (FrameBuffers) payload);
                return;
            default:
                Godot.a((View) owner, argument, (Godot) payload);
                return;
        }
    }
}
