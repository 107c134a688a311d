package app.capture

/** How a platform's save files are laid out in the save directory. */
enum class SaveLayout { LEGACY_FLAT, PROFILE_TREE }
