/*
 * Builds the pointer hit-test tree over a ReverbAboutContentView root, with rootHit as its entry
 * point and surfaces as its children. It also holds the vertical scroll binding and modal drag
 * node that close releases. The nested Hit class answers the same size, touch-target, coordinate,
 * bounds and placement queries for three differently typed variants selected by kind. Sizes and
 * points travel as two floats packed in one long, width or x in the high bits. Only rootHit's
 * placed checks isRootInitialized, so its size and coordinate queries throw until root is
 * assigned.
 */
package garravan.ui.reverb

import android.view.View
import app.garravan.reverb.NativeMainScreenView
import kotlin.jvm.internal.Ref
import garravan.ui.common.NativeModalDragNode
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeDragPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.input.phase.PhasePointerRoot
import garravan.ui.scroll.NativeVerticalPhaseBinding

// Packs two floats into one long: the first in the high bits, the second in the low bits.
private fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

/**
 * density turns the 48-unit minimum touch target of kind-0 Hit layouts into pixels: density 2.5
 * gives 120.
 */
class AboutInputGeometry(val density: Float) : AutoCloseable {

    lateinit var root: ReverbAboutContentView
    var binding: NativeVerticalPhaseBinding? = null
    var modal: NativeModalDragNode? = null
    var surfaces: List<NativeViewPointerHitLayout> = emptyList()
    // The supplier returns root only while isShown is true and null otherwise, and because it
    // reads root it must not run before root is assigned.
    val coordinates = NativeWindowPointerCoordinates({
        if (root.isShown) root else null
    })

    // Kind 0 makes this layout read root, coordinates and surfaces from this object at query time,
    // not at construction.
    val rootHit = AboutInputGeometryRootHit1(this, 0)

    // Lets hit layouts outside this class check the lateinit root without reading it.
    internal val isRootInitialized: Boolean
        get() = this::root.isInitialized

    // A second close finds binding and modal already null and only resets surfaces again.
    override fun close() {
        binding?.close()
        binding = null
        modal?.cancel()
        modal = null
        surfaces = emptyList()
    }

    // One hit layout type shared by several owners; kind selects how view, children and owner are read.
    @Suppress("UNCHECKED_CAST")
    class Hit private constructor(
        private val kind: Byte,
        private val view: Any,
        private val children: Any,
        private val owner: Any,
        private val clip: Function<*>,
        override val nodes: List<NativeViewPhasePointerNode>,
    ) : NativeViewPointerHitLayout {
        /**
         * Kind 2: view is a reference cell filled with the root later, owner holds the
         * coordinates, and clip supplies the touch-target size rather than a bounds test, so
         * bounds always accept.
         */
        constructor(
            node: NativeDragPhaseNode,
            blobLayout: NativeViewPointerHitLayout,
            view: Ref.ObjectRef<PhasePointerRoot?>,
            clip: () -> Float,
            coordinates: NativeWindowPointerCoordinates,
        ) : this(2, view, listOf(blobLayout), coordinates, clip, listOf(node))

        constructor(
            geometry: AboutInputGeometry,
            view: View,
            nodes: List<NativeViewPhasePointerNode>,
            childrenInHitOrder: List<NativeViewPointerHitLayout>,
            clip: (Offset) -> Boolean,
        ) : this(0, view, childrenInHitOrder, geometry, clip, nodes)

        /**
         * Kind 1 swaps fields: children holds screen and owner holds the child supplier, which
         * runs again on every childrenInHitOrder read.
         */
        constructor(
            nodes: List<NativeDragPhaseNode>,
            view: View,
            screen: NativeMainScreenView,
            childrenInHitOrder: () -> List<NativeViewPointerHitLayout>,
            clip: (Offset) -> Boolean,
        ) : this(1, view, screen, childrenInHitOrder, clip, nodes)

        // The captured root of the home surface; reading it while unset fails like a lateinit read.
        private val phaseRoot: PhasePointerRoot
            get() = (view as Ref.ObjectRef<PhasePointerRoot?>).element
                ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")

        override fun withinLayerBounds_szfHCVE(local: Long): Boolean = when (kind.toInt()) {
            0 -> (clip as (Offset) -> Boolean)(Offset(local))
            1 -> (clip as (Offset) -> Boolean)(Offset(local))
            else -> true
        }

        /**
         * For a 1080 by 600 view the result packs 1080f high and 600f low; kind 2 reads phaseRoot
         * and throws while the cell is still empty.
         */
        override fun getSize_RTNFnO0(): Long = when (kind.toInt()) {
            0 -> {
                val value = view as View
                packFloats(value.width.toFloat(), value.height.toFloat())
            }
            1 -> {
                val value = view as View
                packFloats(value.width.toFloat(), value.height.toFloat())
            }
            else -> packFloats(phaseRoot.width.toFloat(), phaseRoot.height.toFloat())
        }

        /**
         * Kind 0 with density 3 gives 144 by 144; kind 2 calls its supplier on each query, so the
         * target can change between calls.
         */
        override fun getMinimumTouchTarget_RTNFnO0(): Long {
            return when (kind.toInt()) {
                0 -> {
                    val target = (owner as AboutInputGeometry).density * 48f
                    packFloats(target, target)
                }
                1 -> {
                    val screen = children as NativeMainScreenView
                    packFloats(screen.dpFloat(), screen.dpFloat())
                }
                else -> {
                    val target = (clip as () -> Float)()
                    packFloats(target, target)
                }
            }
        }

        /**
         * Kind 1 maps through the coordinates of the screen's pointer geometry.
         */
        override fun screenToLocal_hQBYu9c(screen: Long): Long = when (kind.toInt()) {
            0 -> (owner as AboutInputGeometry).coordinates.coordinates(view as View).local_hQBYu9c(screen)
            1 -> (children as NativeMainScreenView).pointer.coordinates
                .coordinates(view as View).local_hQBYu9c(screen)
            else -> (owner as NativeWindowPointerCoordinates).coordinates(phaseRoot).local_hQBYu9c(screen)
        }

        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = when (kind.toInt()) {
                0 -> children as List<NativeViewPointerHitLayout>
                1 -> (owner as () -> List<NativeViewPointerHitLayout>)()
                else -> children as List<NativeViewPointerHitLayout>
            }

        /**
         * Visibility 0 is View.VISIBLE; only kind 0 also requires isLaidOut, so kinds 1 and 2 can
         * report placed before the first layout, while their size is still zero.
         */
        override val placed: Boolean
            get() = when (kind.toInt()) {
                0 -> {
                    val value = view as View
                    value.isAttachedToWindow && value.isLaidOut && value.visibility == 0
                }
                1 -> {
                    val value = view as View
                    value.isAttachedToWindow && value.visibility == 0
                }
                else -> phaseRoot.isAttachedToWindow && phaseRoot.visibility == 0
            }
    }

}
