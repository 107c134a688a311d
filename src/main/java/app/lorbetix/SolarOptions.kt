package app.lorbetix

/** The levels the solar sensor row cycles through: "0" (dark) to "10" (bright sun). */
object SolarOptions {
    val LEVELS: List<String> = (0..10).map { it.toString() }
}
