/*
 * Holds one favorite's id with nullable game and ROM file ids.
 */
package app.library

data class FavoriteRow(val favoriteId: Long, val gameId: Long?, val romFileId: Long?)
