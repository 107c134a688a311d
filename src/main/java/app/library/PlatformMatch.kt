package app.library

/** Whether a media pack's platform entry resolved: matched ([MatchedPlatform]) or not. */
abstract class PlatformMatch
