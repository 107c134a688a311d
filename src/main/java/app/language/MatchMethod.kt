package app.language

/** How a ROM was identified; the name is stored in identification_result.match_method. */
enum class MatchMethod { GAME_CODE, NAME, FUZZY_NAME, SCREEN_SCRAPER, HASH, PADDED_HASH }
