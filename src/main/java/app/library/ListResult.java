/*
 * A HoldCodec result that wraps a list of items, stored as given.
 */
package app.library;

import java.util.ArrayList;

public final class ListResult extends HoldCodec {
    public final ArrayList items;

    public ListResult(ArrayList items) {
        this.items = items;
    }
}
