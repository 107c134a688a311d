package app.cheats

/** A confirmation the menu is holding, so that its cancel path can still run. */
data class ChoiceRequest(
    val title: String,
    val options: List<String>,
    val confirm: String,
    val onProceed: () -> Unit,
    val onCancel: () -> Unit,
)
