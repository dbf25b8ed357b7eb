/*
 * Keeps a SettingsAudioChoicesView bound to the audio choices state merged with the set of menus
 * currently shown. Menu show and hide callbacks update that set and call render. render coalesces
 * nested calls into extra passes of a loop, so bind is never re-entered. close shuts the menus
 * first, then the choices view, and rethrows the first failure with any later one suppressed.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.view.View

import kotlinx.coroutines.CoroutineScope

import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

internal class SettingsAudioChoicesSection(
    context: Context,
    titleStyle: TextStyle,
    secondaryStyle: TextStyle,
    buttonStyle: TextStyle,
    converter: DensityWithConverter,
    fontResolver: PlatformFontResolver,
    private var current: SettingsAudioChoicesState,
    private var palette: NativeColorScheme,
    selections: SettingsAudioSelections,
    clock: MonotonicFrameClock,
    scope: CoroutineScope,
    inputRoot: () -> View?,
) : AutoCloseable {
    /**
     * Holds the choices whose menu is open; it replaces the state's own expanded field on every
     * bind.
     */
    private val expanded = mutableSetOf<SettingsAudioChoice>()
    internal var closed = false
    /**
     * Built before choices because the choices view takes the menu host in its constructor.
     */
    internal val menus = SettingsAudioMenuHost(
        buttonStyle, converter, fontResolver, clock, scope, palette,
        { choice, shown ->
            if (shown) expanded += choice else expanded -= choice
            // Menus may report changes before the choices view exists
            if (::choices.isInitialized) render()
        },
        emptyMap(),
    )
    private lateinit var choices: SettingsAudioChoicesView
    private var binding = false
    private var needsBinding = false

    init {
        // The first bind shows every menu closed, whatever current.expanded contains.
        choices = SettingsAudioChoicesView(
            context, titleStyle, secondaryStyle, converter, fontResolver,
            current.copy(expanded = emptySet()), palette, menus, selections, inputRoot,
        )
    }

    val view: ReverbGroupLayout get() = choices.view

    fun render() {
        if (closed) return
        // A render call made from inside bind, such as a menu opening during it, only sets
        // needsBinding; the loop below then binds again with the newer expanded set.
        if (binding) {
            needsBinding = true
            return
        }
        do {
            needsBinding = false
            binding = true
            try {
                // Takes a snapshot copy of the set, so later menu callbacks cannot change the
                // state already passed to bind.
                choices.bind(current.copy(expanded = expanded.toSet()), palette)
            } finally {
                binding = false
            }
        } while (needsBinding)
    }

    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        // Both closes are attempted even if the first one throws.
        runCatching(menus::close).onFailure { failure = it }
        runCatching { choices.close() }.onFailure {
            failure = failure?.apply { addSuppressed(it) } ?: it
        }
        failure?.let { throw it }
    }
}
