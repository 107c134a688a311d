/*
 * Tracks one MediaPlayer through a string state: preparing, then playing or paused on start,
 * toggled between paused and playing by setActive, faded from stopping down to stopped, or set to
 * error by markError. Once released is set, every method leaves the state unchanged. fade is
 * called with a time step. While playing, it raises the volume to volumeTarget over 0.4 units of
 * time; while stopping, it lowers the volume from stopVolume to 0 over 0.08 units.
 */
package app.bridge;

import android.media.MediaPlayer;

import kotlin.collections.ArraysKt;

public final class PlaybackController {
    public boolean active;
    public final long clampedLength;
    public final PlayerHolder player;
    public boolean prepared;
    public boolean released;
    public String state;
    public int position;
    public float volumeScale;
    public float volumeTarget;
    public float stopVolume;

    public PlaybackController(PlayerHolder playerHolder, long clampedLength) {
        this.player = playerHolder;
        this.clampedLength = clampedLength;
        this.state = "preparing";
        this.active = true;
        // position begins at clampedLength and is replaced by the player's current position while
        // playing and on pause.
        this.position = (int) clampedLength;
    }

    public final void markError() {
        if (!this.released) {
            this.state = "error";
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        // Only a prepared, unreleased player outside the completed, error, stopping and stopped
        // states is touched; otherwise only active is recorded.
        if (!this.released && this.prepared && !ArraysKt.toSet(new String[]{"completed", "error", "stopping", "stopped"}).contains(this.state)) {
            MediaPlayer mediaPlayer = (MediaPlayer) this.player.mediaPlayer;
            if (!active && this.state.equals("playing")) {
                // Pausing saves the position and sets volumeScale to 0. Resuming does not restore
                // the volume, so fade raises it again from silence.
                this.position = mediaPlayer.getCurrentPosition();
                mediaPlayer.setVolume(0.0f, 0.0f);
                this.volumeScale = 0.0f;
                mediaPlayer.pause();
                this.state = "paused";
                return;
            }
            if (active && this.state.equals("paused")) {
                mediaPlayer.start();
                this.state = "playing";
            }
        }
    }

    public final void start() {
        if (this.released) {
            return;
        }
        // Marks the player prepared so later setActive calls can pause or resume it.
        this.prepared = true;
        if (this.active) {
            ((MediaPlayer) this.player.mediaPlayer).start();
            this.state = "playing";
        } else {
            this.state = "paused";
        }
    }

    public final void fade(float f) {
        boolean released = this.released;
        PlayerHolder playerHolder = this.player;
        MediaPlayer mediaPlayer = (MediaPlayer) playerHolder.mediaPlayer;
        if (!released && this.state.equals("stopping")) {
            // Each step removes stopVolume * f / 0.08, clamped at 0. With stopVolume 1 and f 0.02
            // each step removes 0.25, so four steps reach 0 and the state becomes stopped.
            float clampNonNegative = AppHelpers.clampNonNegative(this.volumeScale - ((f * this.stopVolume) / 0.08f));
            this.volumeScale = clampNonNegative;
            mediaPlayer.setVolume(clampNonNegative, clampNonNegative);
            if (this.volumeScale == 0.0f) {
                this.state = "stopped";
                return;
            }
            return;
        }
        if (this.released || !this.state.equals("playing")) {
            return;
        }
        // position follows the player on every fade step while playing.
        this.position = mediaPlayer.getCurrentPosition();
        // Adds volumeTarget * f / 0.4, capped at volumeTarget. With a target of 0.8 and f 0.1 each
        // step adds 0.2, so the volume reaches 0.8 after four steps from silence.
        float f2 = this.volumeScale + ((this.volumeTarget * f) / 0.4f);
        if (f2 > this.volumeTarget) {
            f2 = this.volumeTarget;
        }
        this.volumeScale = f2;
        mediaPlayer.setVolume(f2, f2);
    }
}
