package app.bridge

/** One export progress report (done, total, bytes) bound to the callback that receives it; run on the host. */
class GameMap(
    val progress: (Int, Int, Long) -> Unit,
    val done: Int,
    val total: Int,
    val bytes: Long,
) : () -> Unit {
    override fun invoke() = progress(done, total, bytes)
}
