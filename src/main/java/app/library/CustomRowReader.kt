/*
 * Function object that turns the current Cursor row into a CustomCheatRow through
 * SyncUtils.readCheatRow.
 */
package app.library

import android.database.Cursor
import kotlin.jvm.internal.FunctionReferenceImpl

object CustomRowReader : FunctionReferenceImpl(1, SyncUtils::class.java, "readCustom", "readCustom(Landroid/database/Cursor;)Lcom/rallezo/library/CustomCheatRow;", 1), Function1<Cursor, Any?> {
    override fun invoke(c: Cursor): CustomCheatRow = SyncUtils.readCheatRow(c)
}
