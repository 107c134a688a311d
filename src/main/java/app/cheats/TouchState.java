/*
 * Mutable pair of a flag and an int, starting as false and 0.
 */
package app.cheats;

public final class TouchState {
    public boolean flag;
    public int value;
}
