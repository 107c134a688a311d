/*
 * Hit-area callback taking x, y, width, height and a Kotlin action; when enabled it registers the
 * area on the owner shifted down by the metrics' topInset, and when disabled it does nothing.
 */
package app.cheats;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function5;

public final class MetricsDrag implements Function5<Object, Float, Float, Float, Object, Unit> {
    public final boolean enabled;
    public final GamepadOverlay owner;

    public MetricsDrag(boolean enabled, GamepadOverlay owner) {
        this.enabled = enabled;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(Object x, Float y, Float w, Float h, Object action) {
        // The first and last arguments arrive as Object and are cast, so x must be a Float and
        // action a Function0.
        float nx = ((Float) x).floatValue();
        float ny = y.floatValue();
        float nw = w.floatValue();
        float nh = h.floatValue();
        Function0 body = (Function0) action;
        if (enabled) {
            BaseOverlayView view = owner;
            view.addHit(nx, ny + view.getMetrics().topInset(), nw, nh, body);
        }
        return Unit.INSTANCE;
    }
}
