/*
 * Value type for one keymap row: an Android key code plus whether it is the Select-combined
 * variant, with equals and hashCode over both fields so rows can be matched or used as set and map
 * keys.
 */
package app.cheats;

import app.util.TextKt;

public final class KeyRow {
    public final int code;
    public final boolean withSelect;

    public KeyRow(int code, boolean withSelect) {
        this.code = code;
        this.withSelect = withSelect;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeyRow)) {
            return false;
        }
        KeyRow o = (KeyRow) other;
        return this.code == o.code && this.withSelect == o.withSelect;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(code) * 31 + Boolean.hashCode(withSelect);
    }

    @Override
    public final String toString() {
        // Renders as Row(code=..., withSelect=...).
        return TextKt.appendBoolThenString(new StringBuilder("Row(code=").append(code).append(", withSelect="), withSelect, ")");
    }
}
