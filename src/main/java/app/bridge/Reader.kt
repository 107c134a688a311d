/*
 * Carries JSON text, its revision and a scoped lease resource.
 */
package app.bridge

import app.library.ScopedResource

data class Reader(val json: String, val revision: Long, val lease: ScopedResource)
