package app.cheats

import android.content.Context
import android.graphics.Canvas
import app.bridge.PendingRequest
import com.rallezo.app.R

/**
 * One page of the gamepad menu.
 */
abstract class MenuScreen(val context: Context, val ui: GamepadOverlay) {
    /**
     * Short label shown in the menu's header area; title is the localized page name.
     */
    abstract val heading: String
    abstract val title: String
    abstract val page: ListScroller

    /** Buttons shown in the footer, in order. */
    abstract val hints: List<MenuHint>

    /** What the pop-out detail panel shows for the selected row; null leaves the screen plain. */
    open val detail: HintPanel? get() = null
    /** The image card shown over the list; null shows none. */
    open val imageCard: ImageCard? get() = null
    /**
     * Null unless a page overrides it.
     */
    open val overlay: PendingRequest? get() = null
    /** Draw the page body into the content area. */
    open fun draw(canvas: Canvas, brush: MenuRenderer, shaded: ShadedColor?, x: Float, y: Float, width: Float, height: Float, metrics: MetricsDrag?) {}
    open val subtitle: String? get() = null
    /** Label + note for the footer; null hides it. */
    open val footer: Pair<String, String>? get() = null
    /** True when a list page has more rows than fit in its visible window. */
    fun hasMorePages(): Boolean = !page.isGrid && page.items.size > page.visibleCount()
    /** The selected row's help, or an empty string. */
    open val helpText: String get() = page.items.getOrNull(page.selected)?.help ?: ""

    /** Returns true if the page consumed the key. */
    open fun onKeyDown(keyCode: Int): Boolean = false

    /**
     * Called to re-read state into the rows; the default does nothing.
     */
    open fun onRefresh() {}

    open fun onDrag(drag: MenuAction): Boolean = false

    /** Rejected with the deny cue unless the page handles it. */
    open fun onAdjust(step: Int) { (ui as GamepadOverlay).cue(Cue.DENY) }

    /**
     * Returns true if the page consumed back; the default consumes nothing.
     */
    open fun onBack(): Boolean = false

    /** Rejected with the deny cue unless the page handles it. */
    open fun onConfirm() { (ui as GamepadOverlay).cue(Cue.DENY) }

    /** Returns true if the page consumed the key. */
    open fun onSpecial(code: Int): Boolean = false

    /**
     * Looks the string up on every call rather than caching it.
     */
    fun text(resId: Int): String = context.getString(resId)

    fun getResString(resId: Int): String = text(resId)
    fun backHint() = MenuHint("B", text(R.string.nav_back))
    fun selectHint() = MenuHint("↕", text(R.string.nav_select))
    fun okHint() = MenuHint("A", text(R.string.nav_ok))
    /**
     * Both shoulder buttons share one hint, so this uses the label-first constructor.
     */
    fun pageHint() = MenuHint(text(R.string.nav_page), listOf("L1", "R1"))

    companion object {
        /** The given hints in order, without the null ones. */
        fun hintsOf(vararg hints: MenuHint?) = ArrayList(hints.filterNotNull())
    }
}
