package app.library

/** A media pack manifest whose platform fields resolve to no platform. */
object MissingPlatform : PlatformMatch()

/** A media pack manifest whose given platform or pack key does not resolve. */
object UnmatchedPlatform : PlatformMatch()
