package app.lorbetix

/** Outcome of committing or releasing a slot transaction. */
sealed class IoResult

data class WriteSuccess(val accepted: Boolean) : IoResult()

/** Nothing to commit or release. */
object IoNothing : IoResult()

/** No transaction or no matching id. */
object IoSkipped : IoResult()
