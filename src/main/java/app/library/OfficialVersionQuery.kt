/*
 * Binds both ids, then a fixed string, as three statement parameters in order.
 */
package app.library

class OfficialVersionQuery(val firstId: Long, val secondId: Long) :
  (StatementBinder) -> Unit {
  override fun invoke(binder: StatementBinder) {
    binder.bindLong(firstId)
    binder.bindLong(secondId)
    binder.bindString("官方版本")
  }
}
