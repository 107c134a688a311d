package app.library

/** What SyncSession.buildPlan publishes: the manifest and the units it could not list. */
data class SyncPlan(val manifest: SyncLanManifest, val diagnostics: Map<String, String>)
