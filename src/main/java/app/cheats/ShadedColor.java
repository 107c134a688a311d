/*
 * Labelled colour at a position, with a second colour blended from the base toward white.
 */
package app.cheats;

import app.bridge.AppHelpers;
import app.bridge.CheatUtils;

public final class ShadedColor {
    public final float x;
    public final float y;
    public final int baseColor;
    public final String label;
    public final int shadeColor;

    public ShadedColor(int base, String label, float fx, float fy) {
        this.x = fx;
        this.y = fy;
        this.baseColor = base;
        this.label = label;
        // Same alpha byte as base, with red, green and blue all 255.
        int target = base | 0xFFFFFF;
        float amount = AppHelpers.clampFloat(0.45f, 0.0f, 1.0f);
        // Each byte, at shifts 24, 16, 8 and 0, is blended separately with amount 0.45 and
        // reassembled; the clamp leaves 0.45 unchanged.
        int result = CheatUtils.blendChannel(base, target, amount, 24) << 24;
        result |= CheatUtils.blendChannel(base, target, amount, 16) << 16;
        result |= CheatUtils.blendChannel(base, target, amount, 8) << 8;
        this.shadeColor = result | CheatUtils.blendChannel(base, target, amount, 0);
    }
}
