package app.cheats

import android.graphics.Bitmap

/** An image card shown over the list. */
class ImageCard(val image: Bitmap?, val selected: Boolean, val title: String, val total: String?)
