/*
 * Maps typed options onto a native segmented control that works in string ids. The constructor
 * routes the control's selection requests, by id, back to a value and to onSelected, then calls
 * bind, which rebuilds ids only when the options change and always pushes state to the control.
 */
package garravan.ui.common

import garravan.ui.components.NativeChoice
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeSegmentedControl
import garravan.ui.unit.DensityWithConverter

internal class SegmentedSelector<T : Any>(
    internal val capsule: NativeSegmentedControl,
    options: List<SegmentOption<T>>,
    selected: T,
    environment: SlotHolder4,
    onSelected: (T) -> Boolean,
) : AutoCloseable {
    private var closed = false
    private var nextId = 0L
    private var lastOptions: List<SegmentOption<T>>? = null
    private var ids: Map<T, String> = emptyMap()
    private var values: Map<String, T> = emptyMap()
    private var nativeOptions: List<NativeChoice> = emptyList()

    init {
        // Unknown ids, including any id after close, give false and so reject the request.
        capsule.onSelectionRequest = { id ->
            values[id]?.let(onSelected) ?: false
        }
        bind(options, selected, environment)
    }

    // environment carries the color scheme and the density
    fun bind(
        options: List<SegmentOption<T>>,
        selected: T,
        environment: SlotHolder4,
    ) {
        if (closed) return
        if (lastOptions != options) {
            // Known values keep their id and new ones take the next counter value: binding [A, B]
            // gives 1 and 2, then [B, C] gives B 2 and C 3.
            val nextIds =
                options.associate { option ->
                    option.value to (ids[option.value] ?: (++nextId).toString())
                }
            // associate keeps one entry per value, so duplicates shrink the map; failing here
            // leaves the previous state intact.
            if (nextIds.size != options.size) {
                error("Segment values must be unique")
            }
            if (selected !in nextIds) {
                error("Selected value must be an option")
            }
            ids = nextIds
            values = nextIds.entries.associate { (value, id) -> id to value }
            nativeOptions =
                options.map { option ->
                    NativeChoice(
                        id = ids.getValue(option.value),
                        label = option.label,
                    )
                }
            // This is a copy, so a later change to the caller's list still counts as different on
            // the next bind.
            lastOptions = options.toList()
        }
        capsule.bind(
            options = nativeOptions,
            selected = ids.getValue(selected),
            palette = (environment.mEmojiCharArray as NativeColorScheme).settingsControls,
            density = (environment.mRootNode as DensityWithConverter).density,
        )
    }

    override fun close() {
        if (closed) return
        closed = true
        capsule.close()
        lastOptions = null
        ids = emptyMap()
        values = emptyMap()
        nativeOptions = emptyList()
    }
}
