/*
 * Wraps a name-to-value map, and as a plain class it compares by identity.
 */
package app.platform

class Fields(
    val fields: Map<String, Any?>
)
