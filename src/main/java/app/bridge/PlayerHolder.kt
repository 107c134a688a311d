package app.bridge

/** Holds the MediaPlayer of one playback; its users cast [mediaPlayer] to android.media.MediaPlayer. */
class PlayerHolder(@JvmField val mediaPlayer: Any)
