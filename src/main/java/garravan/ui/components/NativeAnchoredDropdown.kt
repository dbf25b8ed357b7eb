/*
 * Opens an overlay dropdown session for an anchor view and replaces any session already open.
 * open() closes the current session first and refuses anchors that are detached, hidden or
 * zero-sized. It then snapshots the options, builds a Session, and stores that session in
 * sessionIdentity with its dispose in dismissCurrent. close() clears both fields before it runs
 * the stored dispose, so a close reached from inside dispose finds nothing left to run.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.util.Pools
import garravan.ui.common.DropdownContent
import garravan.ui.common.canOpen
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter

/** Overlay dropdown anchored to a view; at most one session is open at a time. */
internal class NativeAnchoredDropdown(
    private val context: Context,
    private val overlayHost: FrameLayout,
    appearance: NativeUiAppearance,
    val colors: NativeColorScheme,
    private val density: DensityWithConverter,
    private val resolver: Pools.SimplePool<*>,
    private val palette: NativeDropdownColors,
) : AutoCloseable {
    private val metrics = appearance.anchoredDropdown
    /**
     * With no surface preset there is no grain.
     */
    private val noiseIntensity = colors.surfacePreset?.foregroundGrain ?: 0f
    private val outlineWidthDp = colors.surfacePreset?.borderWidthDp
    private val titleStyle = appearance.typography[NativeTypographyRole.BODY_SMALL]
    private val selectedStyle = appearance.typography[NativeTypographyRole.BODY_LARGE]
    private var sessionIdentity: Session? = null

    private var dismissCurrent: (() -> Unit)? = null

    internal fun open(
        anchor: View,
        content: DropdownContent,
        onOpenChange: (Boolean) -> Unit,
        onDismissRequest: () -> Unit,
    ): Boolean {
        close()
        if (sessionIdentity != null || !anchor.isAttachedToWindow || !anchor.isShown || anchor.width <= 0 || anchor.height <= 0) return false
        // The options are copied, so later changes to the caller's list don't reach the open
        // session; indexOf gives -1 when the selected value is absent.
        val snapshot = content.options.toList()
        val selected = snapshot.indexOf(content.selected)
        if (!canOpen(content)) return false
        // Duplicates would make the selected index ambiguous, e.g. [a, b, a] gives set size 2
        // against 3 and throws.
        require(snapshot.toMutableSet().toList().size == snapshot.size) { "Choice identities must be unique" }
        val session = Session(
            anchor = anchor,
            content = content.copy(options = snapshot),
            initialSelected = selected,
            onDismiss = onDismissRequest,
            onOpenChange = onOpenChange,
        )
        sessionIdentity = session
        dismissCurrent = session::dispose
        // If show throws, the session is disposed, any failure from dispose is attached to the
        // original as suppressed, and the original is rethrown.
        runCatching(session::show).onFailure {
            runCatching(session::dispose).onFailure { cleanupFailure ->
                if (cleanupFailure !== it) it.addSuppressed(cleanupFailure)
            }
        }.getOrThrow()
        // Showing may already have disposed the session.
        return sessionIdentity === session
    }

    override fun close() {
        val current = dismissCurrent
        dismissCurrent = null
        sessionIdentity = null
        current?.invoke()
    }
}
