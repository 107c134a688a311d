package app.cheats

/** Menu sound cues; the order is the priority SoundEffects.play keeps (DENY highest). */
enum class Cue(val sound: String) {
    FOCUS("focus"),
    FOCUS_ALT("focus_alt"),
    ADJUST("adjust"),
    TAB("tab"),
    BACK("back"),
    PAGE_BACK("page_back"),
    PAGE("page"),
    CONFIRM("confirm"),
    DETAIL_OPEN("detail_open"),
    DIALOG("dialog"),
    DENY("deny"),
}
