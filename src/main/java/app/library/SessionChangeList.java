/*
 * Immutable grouping of the setting, cheat and custom change lines for a session. Equality needs
 * all three lists to match element by element, and hashing folds them in the same order.
 */
package app.library;

import java.util.ArrayList;
import java.util.List;

public final class SessionChangeList {
    public final ArrayList<SettingLine> settings;
    public final ArrayList<CheatLine> cheats;
    public final List<CustomChangeLine> custom;

    /**
     * The three lists are stored by reference, so later mutations by the caller show through and
     * can change the results of equals and hashCode.
     */
    public SessionChangeList(ArrayList<SettingLine> list, ArrayList<CheatLine> list2, List<CustomChangeLine> list3) {
        this.settings = list;
        this.cheats = list2;
        this.custom = list3;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionChangeList)) {
            return false;
        }
        SessionChangeList sessionChangeList = (SessionChangeList) other;
        return this.settings.equals(sessionChangeList.settings) && this.cheats.equals(sessionChangeList.cheats) && this.custom.equals(sessionChangeList.custom);
    }

    @Override
    public final int hashCode() {
        // Computes (settings × 31 + cheats) × 31 + custom, where each term is the list's own hash;
        // an empty list contributes 1.
        return this.custom.hashCode() + ((this.cheats.hashCode() + (this.settings.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        ArrayList list = this.settings;
        ArrayList list2 = this.cheats;
        List list3 = this.custom;
        StringBuilder sb = new StringBuilder("SessionChangeList(settings=");
        sb.append(list);
        sb.append(", cheats=");
        sb.append(list2);
        sb.append(", custom=");
        sb.append(list3);
        sb.append(")");
        return sb.toString();
    }
}
