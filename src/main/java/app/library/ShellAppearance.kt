/*
 * Front and back colour strings and a material; by default both colours match and the material is
 * opaque.
 */
package app.library

data class ShellAppearance(
    val front: String = "#4B4C4E",
    val back: String = "#4B4C4E",
    val material: String = "opaque",
)
