/*
 * Pairs a core key with its state compatibility key, budget and restore policy.
 */
package app.capture

data class CoreStatePolicy(
    val coreKey: String,
    val stateCompatKey: String,
    val budget: StateBudget,
    val restorePolicy: String
)
