/*
 * Plays menu cues through the activity's menuSound; play simply forwards to playCue.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import app.cheats.Cue;
import app.cheats.SoundEffects;

public final class MenuSoundRouter {
    public final EmuActivity activity;

    public MenuSoundRouter(EmuActivity activity) {
        this.activity = activity;
    }

    /** 菜单音效未就绪时不发声。 */
    public final void play(Cue cue) {
        playCue(cue);
    }

    public final void playCue(Cue cue) {
        // Read on every call, so a sound object assigned later is used from then on.
        SoundEffects fx = activity.menuSound;
        if (fx != null) fx.play(cue);
    }
}
