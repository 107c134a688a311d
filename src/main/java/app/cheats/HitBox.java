/*
 * Pairs a rectangle with a no-argument Kotlin function, both fixed at construction.
 */
package app.cheats;

import android.graphics.RectF;

import kotlin.jvm.functions.Function0;

public final class HitBox {
    public final RectF bounds;
    public final Function0 action;

    public HitBox(RectF bounds, Function0 action) {
        this.bounds = bounds;
        this.action = action;
    }
}
