/*
 * Keeps at most one menu window per owner object, keyed by identity, and reuses a session when the
 * same anchor is shown again. show builds the content, pointer binding and window, stores the
 * session in the owner's entry, then binds the actions and shows the window. Window and action
 * callbacks first check that the entry and session are still current, so stale windows do nothing.
 * dismiss, onGone and close tear sessions down, and once the host is closed, show is ignored.
 */
package app.garravan.reverb.nativeui

import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import java.util.IdentityHashMap

/**
 * Menu host that records one live session per logical owner.
 */
internal class ReverbActionMenuHost(
    environment: ReverbViewEnvironment,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope
) : AutoCloseable {
    var environment = environment
        private set
    /**
     * Keys compare by identity, so equal but distinct owners get separate entries.
     */
    @JvmField val entries = IdentityHashMap<Any, Entry>()
    @JvmField var closed = false

    /**
     * Shows a menu near one anchor.
     *
     * A session on another anchor is closed before the new one is shown.
     */
    fun show(
        owner: Any,
        anchor: FrameLayout,
        actions: List<ReverbMenuAction>,
        containerColor: Int,
        onDismissRequest: () -> Unit
    ) {
        if (closed) return

        // The entry, with its scroll state, outlives single sessions until dismiss or close
        // removes it.
        val entry = entries.getOrPut(owner, ::Entry)
        val session = entry.session
        // On the same anchor, only the dismiss callback and actions are refreshed, and the
        // existing window is expanded again rather than recreated.
        if (session?.anchor === anchor) {
            session.onDismissRequest = onDismissRequest
            bind(owner, entry, session, actions, containerColor)
            session.window.expanded(true)
            return
        }

        // Cleared before closing, so the old window's onGone check no longer matches and does not
        // close it again.
        if (session != null) {
            entry.session = null
            session.close()
        }

        // Declared lateinit because the window's callbacks read current, which is assigned only
        // after the window is constructed.
        lateinit var input: SettingsMenuPointerBinding
        lateinit var current: Session

        val content = SettingsMenuContent(
            context = anchor.context,
            density = environment.textDensity,
            style = ReverbParagraphStyles.get(ReverbTextRole.LABEL_LARGE),
            resolver = environment.sharedFontResolver,
            palette = environment.palette,
            scrollState = entry.scroll,
            frameClock = frames,
            scope = scope,
        )
        input = SettingsMenuPointerBinding(
            content = content,
            density = environment.textDensity
        )
        val window = SettingsMenuWindow(
            anchor = anchor,
            content = content,
            density = environment.textDensity,
            frameClock = frames,
            scope = scope,
            pointerInput = input,
            onDismissRequest = {
                if (entries[owner] === entry && entry.session === current) {
                    current.onDismissRequest()
                    // The request callback may dismiss or replace this session itself, so currency
                    // is checked again before collapsing the window.
                    if (entries[owner] === entry && entry.session === current) {
                        current.window.expanded(false)
                    }
                }
            },
            onGone = {
                if (entry.session === current) {
                    // The entry stays in the map for reuse; only the finished session is dropped.
                    entry.session = null
                    current.close()
                }
            }
        )
        current = Session(anchor, content, input, window)
        current.onDismissRequest = onDismissRequest
        entry.session = current

        // If binding or showing throws, the half-built session is detached and closed, any failure
        // from close is added as suppressed, and the original error is rethrown.
        try {
            bind(owner, entry, current, actions, containerColor)
            window.show()
        } catch (error: Throwable) {
            if (entry.session === current) entry.session = null
            current.runCatching { close() }.onFailure(error::addSuppressed)
            throw error
        }
    }

    /**
     * Closes the live session of one owner, if it has one.
     */
    fun dismiss(owner: Any) {
        // Removing the entry also discards the owner's scroll position.
        entries.remove(owner)?.session?.close()
    }

    /**
     * Updates render inputs borrowed by future menu sessions.
     */
    fun setEnvironment(environment: ReverbViewEnvironment) {
        this.environment = environment
    }

    /**
     * Closes every live session.
     */
    override fun close() {
        if (closed) return
        closed = true
        // Every session is closed even if one throws; the first failure is thrown, with later ones
        // added to it as suppressed.
        val sessions = entries.values.mapNotNull(Entry::session)
        entries.clear()
        sessions.fold(null) { first: Throwable?, session ->
            runCatching { session.close() }.exceptionOrNull()
                ?.let { error -> first?.apply { addSuppressed(error) } ?: error } ?: first
        }?.let { throw it }
    }

    fun bind(
        owner: Any,
        entry: Entry,
        session: Session,
        actions: List<ReverbMenuAction>,
        containerColor: Int
    ) {
        // Each click is wrapped to run only while the host is open and this session is still the
        // owner's current one, collapsing the window before the action runs.
        val bound = actions.map { action ->
            action.copy(
                onClick = {
                    if (!closed && entries[owner] === entry && entry.session === session) {
                        session.window.expanded(false)
                        action.onClick()
                    }
                }
            )
        }
        // Reads the environment at bind time, so setEnvironment affects only later binds.
        session.content.bindRetained(bound, environment.palette, containerColor)
        session.input.refreshRows()
    }

    /**
     * Per-owner state: the live session, if any, and a scroll state shared by that owner's
     * successive menus.
     */
    class Entry {
        @JvmField var session: Session? = null
        val scroll = NativeVerticalScrollState(0)
    }

    class Session(
        @JvmField val anchor: FrameLayout,
        val content: SettingsMenuContent,
        val input: SettingsMenuPointerBinding,
        val window: SettingsMenuWindow
    ) : AutoCloseable {
        /**
         * Replaced on each show for the same anchor; the window's callback reads this field when
         * it fires, so it calls the latest one.
         */
        @JvmField var onDismissRequest: () -> Unit = {}

        override fun close() {
            window.close()
        }
    }
}
