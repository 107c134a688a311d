package app.library

/** No update is offered: no manifest, no listed apk, or outside the rollout. */
object NoUpdate : UpdateCheck
