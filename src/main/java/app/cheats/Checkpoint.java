package app.cheats;

/** One checkpoint and where it stands. Mutable, edited in place. */
public final class Checkpoint {
    /**
     * No equals is defined, so two checkpoints compare by identity even when their fields match.
     */
    public int      index;
    public long     stampMillis;
    public boolean  complete;
}
