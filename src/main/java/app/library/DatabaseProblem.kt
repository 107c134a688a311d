/*
 * Describes one database problem: its status, the database and supported versions, and a detail.
 */
package app.library

data class DatabaseProblem(
    val status: ProblemStatus,
    val databaseVersion: Int?,
    val supportedVersion: Int,
    val detail: String,
)
