package app.library

/** Cruce contra un pack: plataforma y clave del pack. */
data class Match(
    val platform: String,
    val packKey: String,
) : PackLookupResult()
