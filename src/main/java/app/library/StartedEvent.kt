/*
 * Holds a StartResult's session key and Builtin payload, compared by value over both fields.
 */
package app.library

class StartedEvent(
    val sessionKey: String,
    val payload: Builtin,
) : StartResult {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StartedEvent) return false
        // Two events are equal only when both the session key and the payload match.
        if (sessionKey != other.sessionKey) return false
        if (payload != other.payload) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionKey.hashCode()
        result = 31 * result + payload.hashCode()
        return result
    }

    override fun toString(): String {
        // The text says Started rather than the class name.
        return "Started(sessionKey=$sessionKey, payload=$payload)"
    }
}
