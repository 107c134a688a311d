/*
 * Signals that a history change needs confirmation, carrying the preview to confirm.
 */
package app.capture

import java.io.IOException

class HistoryConfirmationException(
    val preview: HistoryRetention
) : IOException("history_confirmation_required")
