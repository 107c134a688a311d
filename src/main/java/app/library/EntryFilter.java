/*
 * Picks the SystemFileGroup entries that list the gba platform and apply to a given core key,
 * keeping them in list order.
 */
package app.library;

import java.util.ArrayList;
import java.util.Iterator;

public final class EntryFilter {
    public final ArrayList entries;

    public EntryFilter(ArrayList entries) {
        this.entries = entries;
    }

    public ArrayList findMatching(String romCrc) {
        ArrayList result = new ArrayList();
        Iterator iterator = this.entries.iterator();

        while (iterator.hasNext()) {
            Object entry = iterator.next();
            SystemFileGroup group = (SystemFileGroup) entry;
            // A group passes when it lists gba and any one of three holds: it names no cores,
            // romCrc is null, or its cores contain romCrc. For example, cores {x} passes with
            // romCrc null, fails with "y" and passes with "x". Entries that aren't SystemFileGroup
            // throw ClassCastException at the cast above.
            if (group.platforms.contains("gba") && (group.cores.isEmpty() || romCrc == null || group.cores.contains(romCrc))) {
                result.add(entry);
            }
        }

        return result;
    }
}
