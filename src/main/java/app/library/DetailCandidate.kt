/*
 * Immutable value holder of an id and three name strings.
 */
package app.library

data class DetailCandidate(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val displayNameZh: String,
)
