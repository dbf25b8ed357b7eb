/*
 * Holds one tile-delete action sheet: its dialog, content, leases and the click nodes registered
 * while building its hit layout. observeSheetFocus rebinds the content when the input root
 * attaches or window focus changes, but only while that dialog and content are still the current
 * pair. accessibilityHit walks the view tree and records click nodes in clicks. close runs retire
 * once; retire clears every field first and then releases each resource, collecting failures.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import app.garravan.reverb.DispatchReference
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.QuickSettingsTileDeleteTarget

import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeRetainedViewHitLayout
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.reverb.ReverbPermissionDeniedSheet

internal class NativeSettingsTileDeleteSheet(
    val anchor: NativeSettingsScreenContent,
    val environment: EnvironmentCallback,
) : AutoCloseable {
    var owner: NativeQuickSettingsTilesOwner? = null
    var target: QuickSettingsTileDeleteTarget? = null
    var dialog: NativeActionSheet? = null
    var content: ReverbPermissionDeniedSheet? = null
    var focusLease: AutoCloseable? = null
    val clicks = mutableListOf<NativeClickPhaseNode>()
    var textLease: AutoCloseable? = null
    var actionsLease: NativePageTextAccessibilityOwner? =
        null
    /**
     * Guards only close, so close calls retire at most once; calling retire directly bypasses this
     * flag.
     */
    var closed = false

    override fun close() {
        if (!closed) {
            closed = true
            retire()
        }
    }

    /** Shows, refreshes or retires the sheet for owner's delete target (DispatchReference case 18). */
    fun bind(owner: NativeQuickSettingsTilesOwner, target: QuickSettingsTileDeleteTarget?) {
        DispatchReference(this, 18.toByte())(owner, target)
    }

    fun observeSheetFocus(
        dialog: NativeActionSheet,
        content: ReverbPermissionDeniedSheet,
    ): AutoCloseable {
        // checkNotNull throws IllegalStateException if the dialog has no window yet, so this must
        // run after the window exists.
        val decor = checkNotNull(dialog.window).decorView
        val root = dialog.contentContext.inputRoot
        var observer: ViewTreeObserver? = null
        val focus = ViewTreeObserver.OnWindowFocusChangeListener {
            // Identity check: once retire nulls the fields, or another dialog replaces them,
            // leftover listeners stop rebinding.
            if (this.dialog === dialog && this.content === content) {
                content.bind(environment())
            }
        }
        val attachment = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The observer is remembered so that detach and the returned lease remove the
                // listener from the same ViewTreeObserver that received it.
                decor.viewTreeObserver.also {
                    it.addOnWindowFocusChangeListener(focus)
                    observer = it
                }
                // Binds right away on attach rather than waiting for a later focus change.
                if (this@NativeSettingsTileDeleteSheet.dialog === dialog && this@NativeSettingsTileDeleteSheet.content === content) {
                    content.bind(environment())
                }
            }

            override fun onViewDetachedFromWindow(view: View) {
                // The isAlive check is needed because removing a listener from a dead
                // ViewTreeObserver throws IllegalStateException.
                observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnWindowFocusChangeListener(focus)
                observer = null
            }
        }
        root.addOnAttachStateChangeListener(attachment)
        // Closing the lease removes both listeners whether or not the root is still attached.
        return AutoCloseable {
            root.removeOnAttachStateChangeListener(attachment)
            observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnWindowFocusChangeListener(focus)
            observer = null
        }
    }

    // Builds the hit layout for the view tree, registering click nodes so they can be cancelled on retire.
    fun accessibilityHit(
        context: NativeActionSheetContentContext,
        view: View,
    ): NativeRetainedViewHitLayout {
        // Only views that implement NativeClickPhaseHost get a node. Each call appends to clicks,
        // so building the same tree twice keeps both sets of nodes until retire clears them.
        val click = (view as? NativeClickPhaseHost)?.let { host ->
            NativeClickPhaseNode(view, host.nativeClickEndpoint, context.interestedParent)
                .also(clicks::add)
        }
        val children = if (view is ViewGroup) {
            (view.childCount - 1 downTo 0).map { index ->
                accessibilityHit(context, view.getChildAt(index))
            }
        } else {
            emptyList()
        }
        return context.hit(
            view,
            listOfNotNull(click),
            { children },
        )
    }

    /**
     * Fields are copied and nulled before any release, so focus listeners and repeated calls see
     * an empty sheet. Release order is focus lease, dismiss, click cancels, actions, text, then
     * content.
     */
    fun retire() {
        val dialog = dialog
        this.dialog = null
        val content = content
        this.content = null
        val focus = focusLease
        focusLease = null
        val text = textLease
        textLease = null
        val actions = actionsLease
        actionsLease = null
        owner = null
        target = null
        var failure: Throwable? = null
        fun retireRelease(block: () -> Unit) {
            try {
                block()
            } catch (thrown: Throwable) {
                // The first throwable becomes failure and later ones are suppressed onto it. If
                // the focus close and dismiss both throw, the focus error is thrown with the
                // dismiss error suppressed.
                failure = failure?.also { it.addSuppressed(thrown) } ?: thrown
            }
        }
        retireRelease { focus?.close() }
        if (dialog != null) {
            try {
                dialog.dismiss()
            } catch (thrown: Throwable) {
                failure = failure?.also { it.addSuppressed(thrown) } ?: thrown
            }
        }
        clicks.forEach { node ->
            try {
                node.cancel()
            } catch (thrown: Throwable) {
                failure = failure?.also { it.addSuppressed(thrown) } ?: thrown
            }
        }
        // Runs even if some cancels threw, so a later retire never cancels the same nodes again.
        clicks.clear()
        retireRelease { actions?.close() }
        retireRelease { text?.close() }
        if (content != null) {
            try {
                content.close()
            } catch (thrown: Throwable) {
                failure = failure?.also { it.addSuppressed(thrown) } ?: thrown
            }
        }
        // Thrown only after every step has run, so one failure never skips the remaining releases.
        failure?.let { throw it }
    }

}
