/*
 * Carries how a game session ended: outcome, end method, detail text and a success flag, compared
 * field by field as a value.
 */
package app.library

/** 游戏退出结果。 */
class GameExit(
    val outcome: String,
    val endMethod: String,
    val exitDetail: String,
    val ok: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameExit) return false
        return ok == other.ok && outcome == other.outcome &&
            endMethod == other.endMethod && exitDetail == other.exitDetail
    }

    /**
     * Combines the same four fields that equals compares, using the multiply-by-31 scheme, so
     * equal exits hash alike.
     */
    override fun hashCode(): Int {
        var r = ok.hashCode()
        r = 31 * r + outcome.hashCode()
        r = 31 * r + endMethod.hashCode()
        r = 31 * r + exitDetail.hashCode()
        return r
    }

    override fun toString(): String =
        "Face(ok=$ok, outcome=$outcome, endMethod=$endMethod, exitDetail=$exitDetail)"
}
