/*
 * Pairs preview art with an optional shell appearance.
 */
package app.library

data class MediaSet(val art: PreviewArt, val shell: ShellAppearance?)
