package app.cheats;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The bitmaps a host holds for a frame, and the rect they change. */
public final class FrameBuffers {

    public final Bitmap current;
    public final Bitmap scratch;
    public final Bitmap snapshot;
    public final Rect   dirtyRect;

    public FrameBuffers(Bitmap current, Rect dirtyRect, Bitmap scratch, Bitmap snapshot) {
        this.current   = current;
        this.dirtyRect = dirtyRect;
        this.scratch   = scratch;
        this.snapshot  = snapshot;
    }

    /** Recycles each buffer that is not recycled yet. */
    public final void recycle() {
        // All three bitmaps must be non-null, because isRecycled() is called on each one.
        Bitmap[] bitmaps = new Bitmap[] { scratch, snapshot, current };
        for (Bitmap b : (List<Bitmap>) CollectionsKt.listOf(bitmaps)) {
            // Skipping buffers that are already recycled makes a second call to recycle()
            // harmless.
            if (!b.isRecycled()) b.recycle();
        }
    }
}
