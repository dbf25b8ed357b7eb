/*
 * Keeps one dropdown session per audio choice in an EnumMap, along with per-choice scroll states
 * and the set of choices currently reported as expanded. bindSession fills a registered session's
 * menu column with option rows and makes a selection notify the caller and then dismiss the menu.
 * dismiss, retire and close collapse or tear sessions down, and expandedChanged fires only when
 * the expanded set really changes. Each multi-step teardown runs every step, keeps the first
 * failure, attaches later ones with addSuppressed and rethrows it at the end.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import android.view.View
import java.util.EnumMap
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

/**
 * Hosts one dropdown menu session per [SettingsAudioChoice] and tracks which choices are expanded.
 */
@Suppress("CyclomaticComplexMethod", "UNCHECKED_CAST")
internal class SettingsAudioMenuHost(
    val style: TextStyle,
    val density: DensityWithConverter,
    val resolver: PlatformFontResolver,
    val frames: MonotonicFrameClock,
    val scope: CoroutineScope,
    var palette: NativeColorScheme,
    val expandedChanged: (SettingsAudioChoice, Boolean) -> Unit,
    maximumVisibleItems: Map<SettingsAudioChoice, Number>,
) : AutoCloseable {
    /**
     * A session bundles the anchor view, menu content, pointer binding and window, but closing it
     * closes only the window.
     */
    internal class Session(
        val anchor: View,
        val content: SettingsMenuContent,
        val input: SettingsMenuPointerBinding,
        val window: SettingsMenuWindow,
    ) : AutoCloseable {
        override fun close() {
            window.close()
        }
    }

    /**
     * Makes close one-shot: a second call returns before touching any state.
     */
    var closed = false
    val sessions = EnumMap<SettingsAudioChoice, Session>(SettingsAudioChoice::class.java)
    val scrollStates =
        EnumMap<SettingsAudioChoice, NativeVerticalScrollState>(SettingsAudioChoice::class.java)
    /**
     * Holds the choices last reported as expanded, so publishExpanded can skip repeated reports.
     */
    val expanded = mutableSetOf<SettingsAudioChoice>()

    init {
        for ((choice, items) in maximumVisibleItems) {
            // Number.toInt truncates, so a limit of 5.7 gives a scroll state of 5 items; choices
            // missing from the map get no scroll state.
            scrollStates[choice] = NativeVerticalScrollState(items.toInt())
        }
    }

    /**
     * Reuses the session's existing rows by index and creates rows only when there are more
     * options than rows.
     */
    fun <T : Any> bindSession(
        choice: SettingsAudioChoice,
        session: Session,
        content: SettingsDropdownContent<T>,
        notifySelected: (T) -> Unit,
    ) {
        val menu = session.content
        // The caller is notified before the dismiss, and the dismiss is skipped once another
        // session or none is registered for the choice, so a stale row cannot collapse a newer
        // menu.
        val onSelected: (T) -> Unit = { option ->
            notifySelected(option)
            // Only dismiss while this session is still the one registered for the choice.
            if (sessions[choice] === session) dismiss(choice)
        }
        val optionState = menu.column
        menu.fill.setColor(palette.surfaceContainerHigh)
        val rows = optionState.rows
        // Trims surplus rows from the end, closing each before detaching it; for example, 5 rows
        // and 3 options removes rows 4 and 3.
        while (rows.size > content.options.size) {
            val row = rows.removeAt(rows.lastIndex)
            row.close()
            optionState.removeView(row)
        }
        for ((index, option) in content.options.withIndex()) {
            val row =
                rows.getOrNull(index) ?: SettingsMenuItemView(
                        context = optionState.context,
                        style = optionState.style,
                        density = optionState.density,
                        resolver = optionState.resolver,
                        palette = palette,
                        interestedParent = optionState.interestedParent,
                    )
                    .also { view ->
                        rows += view
                        optionState.addView(view)
                    }
            // A row is marked selected when its option equals content.selected.
            row.bindOption(
                label = content.optionLabel(option),
                selected = option == content.selected,
                palette = palette,
                onSelected = { onSelected(option) },
            )
        }
        // The pointer binding refreshes last so its rows match the rows just bound and laid out.
        optionState.requestLayout()
        menu.requestLayout()
        menu.invalidate()
        session.input.refreshRows()
    }

    /**
     * Does nothing when no session is registered for the choice. Otherwise it reports the choice
     * collapsed and then collapses the window, even if the report throws. The session stays in the
     * map.
     */
    fun dismiss(choice: SettingsAudioChoice) {
        sessions[choice]?.let { session ->
            var failure: Throwable? = runCatching { publishExpanded(choice, false) }.exceptionOrNull()
            runCatching { session.window.expanded(false) }
                .onFailure { error ->
                    failure = failure?.apply { addSuppressed(error) } ?: error
                }
            failure?.let { throw it }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Copies the sessions before the maps are cleared, so each one is still closed afterwards.
        val retained = sessions.values.toList()
        sessions.clear()
        scrollStates.clear()
        expanded.clear()
        var failure: Throwable? = null
        for (session in retained) {
            runCatching { session.close() }
                .onFailure { error ->
                    failure = failure?.apply { addSuppressed(error) } ?: error
                }
        }
        failure?.let { throw it }
    }

    fun publishExpanded(choice: SettingsAudioChoice, isExpanded: Boolean) {
        // The Boolean returned by add or remove tells whether the set changed, so reporting the
        // same state twice notifies once.
        val changed = if (isExpanded) expanded.add(choice) else expanded.remove(choice)
        if (changed) expandedChanged(choice, isExpanded)
    }

    /**
     * Unregisters the session only if it is still the registered one, but always reports the
     * choice collapsed and closes the given session.
     */
    fun retire(choice: SettingsAudioChoice, session: Session) {
        if (sessions[choice] === session) sessions.remove(choice)
        var failure: Throwable? = runCatching { publishExpanded(choice, false) }.exceptionOrNull()
        runCatching { session.close() }
            .onFailure { error -> failure = failure?.apply { addSuppressed(error) } ?: error }
        failure?.let { throw it }
    }
}
