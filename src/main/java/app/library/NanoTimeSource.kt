/*
 * Supplies a nanosecond clock reading; SYSTEM reads System.nanoTime().
 */
package app.library

fun interface NanoTimeSource {
  operator fun invoke(): Long

  companion object {
    val SYSTEM = NanoTimeSource { System.nanoTime() }
  }
}
