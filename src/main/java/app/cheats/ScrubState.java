package app.cheats;

/** What the scrub bar keeps: its speed and whether it runs backwards. Mutated in place. */
public final class ScrubState {
    /**
     * No copy is ever made, so every holder of this instance sees each change to speed or
     * reversed.
     */
    public float   speed;
    public boolean reversed;
}
