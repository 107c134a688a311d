package app.library

/**
 * Bundles a progress payload with the sourceDevice string it belongs to.
 */
data class Metadata(val value: ProgressPayload, val sourceDevice: String)
