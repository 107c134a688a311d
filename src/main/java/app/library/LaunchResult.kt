package app.library

/** Result of a launch request: the started session or a refusal. */
interface LaunchResult
