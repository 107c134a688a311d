/*
 * Batches writes into non-exclusive SQLite transactions: begin opens one, each maybeCommit call
 * counts an operation and commits once fifty have accumulated, and commit ends the transaction and
 * resets the count. If beginning fails with a read-only error, the instance stays read-only and
 * every later begin returns at once; any other error is rethrown. Time spent beginning and
 * committing adds up in totalNanos.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

class DatabaseTransaction(private val database: SQLiteDatabase) {
    private val commitOperations = 50
    var totalNanos = 0L
        private set
    private var opCount = 0
    var commitCount = 0
        private set
    private var active = false
    private var readOnly = false

    fun begin() {
        if (readOnly || active) return
        val start = System.nanoTime()
        try {
            database.beginTransactionNonExclusive()
            active = true
            ZoneRegistry.transactionWrites++
        } catch (e: SQLiteException) {
            // Ends a transaction still open on the connection so that a failed begin does not
            // leave one pending.
            if (database.inTransaction()) {
                runCatching { database.endTransaction() }
            }
            val msg = e.message?.lowercase() ?: ""
            if ("readonly" in msg || "read-only" in msg) {
                readOnly = true
            } else {
                throw e
            }
        } finally {
            totalNanos += System.nanoTime() - start
        }
    }

    fun maybeCommit() {
        opCount++
        if (opCount < commitOperations) return
        // With no open transaction the count is only reset, so a read-only instance never commits.
        if (active) commit() else opCount = 0
    }

    fun commit() {
        if (!active) return
        val start = System.nanoTime()
        try {
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            active = false
            opCount = 0
            commitCount++
            totalNanos += System.nanoTime() - start
        }
    }

    // The names the folder scan uses: the connection, whether a transaction is open, the
    // operations since the last commit, and flush for commit.
    val db: SQLiteDatabase get() = database

    var inTransaction: Boolean
        get() = active
        set(value) { active = value }

    var pending: Int
        get() = opCount
        set(value) { opCount = value }

    fun flush() = commit()
}
