/*
 * Forwards every dialog button click, passing the dialog and the clicked button's index, to
 * GodotNativeBridge.f.
 */
package app.nativebridge;

import android.content.DialogInterface;

import org.godotengine.godot.nativeapi.GodotNativeBridge;

public final class DialogClickRelay implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GodotNativeBridge.f(dialog, which);
    }
}
