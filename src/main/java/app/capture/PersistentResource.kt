/*
 * Names a resource by role and relative name, optional unless required is set.
 */
package app.capture

data class PersistentResource(val role: String, val relativeName: String, val required: Boolean = false)
