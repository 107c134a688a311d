package app.cheats

/** How the library database is opened: a normal start backs up before upgrades, a retry does not. */
enum class StartupMode { NORMAL, RETRY }
