package app.language

/** Why a title match was left pending. */
enum class MatchSource {
    HEADER_NAME_DISAGREE,
    CODE_AMBIGUOUS,
    ALIAS_AMBIGUOUS,
    INDEPENDENT_NAME_OVERRIDES_CODE,
    FUZZY_NAME,
    NAMES_DISAGREE,
}
