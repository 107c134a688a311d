package app.library

/** Kind of a launch request and of the session it starts. */
enum class LaunchKind { BUILTIN }

typealias SkinConfig = LaunchKind
