/*
 * Provides one root hit layout type for six owner types, chosen by kind: 0 AboutInputGeometry, 1
 * NativeIncidentsPointerBinding, 2 NativeLibraryPointerBinding, 3 ReverbHomeControlSurface, 4
 * SheetPointerOwner, anything else ReverbAppFeedbackHostView. Each query casts owner to the type
 * its kind expects, so a mismatched pair throws ClassCastException on first use. Sizes, touch
 * targets and points are two floats packed in a long, x or width in the high 32 bits. Kinds 1 and
 * 2 call refresh on their binding before reading children or nodes, so those getters have side
 * effects and repeat them on every traversal.
 */
package garravan.ui.reverb

import app.garravan.reverb.nativeui.NativeIncidentsPointerBinding
import app.garravan.reverb.nativeui.`NativeIncidentsPointerBinding$Layout`
import app.garravan.reverb.nativeui.NativeLibraryPointerBinding
import app.garravan.reverb.nativeui.ReverbHomeControlSurface
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.SheetPointerOwner
import garravan.ui.input.phase.NativeDragPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.unit.DensityWithConverter

// Packs two floats into one long: the first in the high bits, the second in the low bits.
private fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

// Root hit layout shared by several owners; kind selects the owner type.
@Suppress("UNCHECKED_CAST")
class AboutInputGeometryRootHit1(
    private val owner: Any,
    private val kind: Byte,
) : NativeViewPointerHitLayout {
    // Kinds 1, 2 and the default also require the owner not to be closed; kind 0 checks
    // isRootInitialized first, so an unassigned root reads as unplaced instead of throwing.
    // Visibility 0 is View.VISIBLE.
    override val placed: Boolean
        get() = when (kind.toInt()) {
            0 -> {
                val geometry = owner as AboutInputGeometry
                geometry.isRootInitialized && geometry.root.isAttachedToWindow && geometry.root.isLaidOut
            }
            1 -> {
                val binding = owner as NativeIncidentsPointerBinding
                val value = binding.view
                !binding.closed && value.isAttachedToWindow && value.isLaidOut && value.visibility == 0
            }
            2 -> {
                val binding = owner as NativeLibraryPointerBinding
                val value = binding.content
                !binding.closed && value.pointerInputActive && value.isAttachedToWindow && value.isLaidOut && value.visibility == 0
            }
            3 -> {
                val surface = owner as ReverbHomeControlSurface
                surface.content.isAttachedToWindow && surface.content.visibility == 0
            }
            4 -> (owner as SheetPointerOwner).root?.isAttachedToWindow == true
            else -> {
                val host = (owner as ReverbAppFeedbackHostView)
                !host.closed && host.visibleAllowed && host.card?.isAttachedToWindow == true
            }
        }

    // Kind 4 and the default give 0 by 0 when their view is null, while kind 0 throws if root was
    // never assigned; kind 3 measures the surface itself, though its coordinates map through
    // surface.content.
    override fun getSize_RTNFnO0(): Long = when (kind.toInt()) {
        0 -> {
            val geometry = owner as AboutInputGeometry
            packFloats(geometry.root.width.toFloat(), geometry.root.height.toFloat())
        }
        1 -> {
            val view = (owner as NativeIncidentsPointerBinding).view
            packFloats(view.width.toFloat(), view.height.toFloat())
        }
        2 -> {
            val content = (owner as NativeLibraryPointerBinding).content
            packFloats(content.width.toFloat(), content.height.toFloat())
        }
        3 -> {
            val surface = owner as ReverbHomeControlSurface
            packFloats(surface.width.toFloat(), surface.height.toFloat())
        }
        4 -> {
            val sheets = owner as SheetPointerOwner
            packFloats(sheets.root?.width?.toFloat() ?: 0f, sheets.root?.height?.toFloat() ?: 0f)
        }
        else -> {
            val labels = (owner as ReverbAppFeedbackHostView).card?.labels as NativeGroupLayout?
            if (labels != null) packFloats(labels.width.toFloat(), labels.height.toFloat()) else 0L
        }
    }

    // 0L is the packing of 0f and 0f, so kinds 0, 3 and 4 report a zero target; kind 2 and the
    // default scale 48 by density, so density 2 gives 96 on both axes.
    override fun getMinimumTouchTarget_RTNFnO0(): Long = when (kind.toInt()) {
        0 -> 0L
        1 -> {
            val binding = owner as NativeIncidentsPointerBinding
            packFloats(binding.minimumTarget, binding.minimumTarget)
        }
        2 -> {
            val binding = owner as NativeLibraryPointerBinding
            packFloats(binding.density * 48f, binding.density * 48f)
        }
        3 -> 0L
        4 -> 0L
        else -> {
            // Throws ClassCastException if the theme density is not a DensityWithConverter.
            val target = ((owner as ReverbAppFeedbackHostView).environment.theme.density as DensityWithConverter).density * 48f
            packFloats(target, target)
        }
    }

    // Kind 4 throws IllegalStateException through checkNotNull when the sheet root is null,
    // although its placed and size branches accept null; the default maps against the host itself
    // when the card or its labels are missing.
    override fun screenToLocal_hQBYu9c(screen: Long): Long = when (kind.toInt()) {
        0 -> {
            val geometry = owner as AboutInputGeometry
            geometry.coordinates.coordinates(geometry.root).local_hQBYu9c(screen)
        }
        1 -> {
            val binding = owner as NativeIncidentsPointerBinding
            binding.geometry.coordinates(binding.view).local_hQBYu9c(screen)
        }
        2 -> {
            val binding = owner as NativeLibraryPointerBinding
            binding.geometry.coordinates(binding.content).local_hQBYu9c(screen)
        }
        3 -> {
            val surface = owner as ReverbHomeControlSurface
            surface.inputCoordinates.coordinates(surface.content).local_hQBYu9c(screen)
        }
        4 -> {
            val sheets = owner as SheetPointerOwner
            sheets.geometry.coordinates(checkNotNull(sheets.root)).local_hQBYu9c(screen)
        }
        else -> {
            val host = owner as ReverbAppFeedbackHostView
            host.coordinates.coordinates(host.card?.labels as NativeGroupLayout? ?: host).local_hQBYu9c(screen)
        }
    }

    // Kind 1 returns the indicator hit, dropped when null, plus one Layout cached per
    // pointer-content root in binding.layouts, so repeated traversals reuse it; with no pointer
    // content the list is empty.
    override val childrenInHitOrder: List<NativeViewPointerHitLayout>
        get() = when (kind.toInt()) {
            0 -> (owner as AboutInputGeometry).surfaces
            1 -> {
                val binding = owner as NativeIncidentsPointerBinding
                binding.refresh()
                binding.view.pointerContent?.let { root ->
                    listOfNotNull<NativeViewPointerHitLayout>(
                        binding.indicatorHit,
                        binding.layouts.getOrPut(root) { `NativeIncidentsPointerBinding$Layout`(binding, root) },
                    )
                } ?: emptyList<NativeViewPointerHitLayout>()
            }
            2 -> {
                val binding = owner as NativeLibraryPointerBinding
                binding.refresh()
                binding.children(binding.content, binding.indicatorHit)
            }
            3 -> (owner as ReverbHomeControlSurface).childHitLayouts() as List<NativeViewPointerHitLayout>
            4 -> (owner as SheetPointerOwner).sheets as List<NativeViewPointerHitLayout>
            else -> emptyList()
        }

    // Unpacks local the way packFloats writes it, x from the high 32 bits and y from the low 32;
    // the default is false when the card or its labels are absent.
    override fun withinLayerBounds_szfHCVE(local: Long): Boolean = when (kind.toInt()) {
        0 -> true
        1 -> true
        2 -> true
        3 -> (owner as ReverbHomeControlSurface).contains(
            Float.fromBits((local shr 32).toInt()),
            Float.fromBits((local and 0xffffffffL).toInt()),
        )
        4 -> true
        else -> ((owner as ReverbAppFeedbackHostView).card?.labels as NativeGroupLayout?)?.containsVisualPoint(
            Float.fromBits((local shr 32).toInt()),
            Float.fromBits((local and 0xffffffffL).toInt()),
        ) == true
    }

    // Only kind 2 and the default contribute drag nodes; the default casts card.glyph to a node
    // list and falls back to an empty list when it is null.
    override val nodes: List<NativeViewPhasePointerNode>
        get() = when (kind.toInt()) {
            0 -> emptyList<NativeDragPhaseNode>()
            1 -> emptyList<NativeDragPhaseNode>()
            2 -> {
                val binding = owner as NativeLibraryPointerBinding
                binding.refresh()
                binding.scaffoldNodes
            }
            3 -> emptyList<NativeDragPhaseNode>()
            4 -> emptyList<NativeDragPhaseNode>()
            else -> (owner as ReverbAppFeedbackHostView).card?.glyph as List<NativeDragPhaseNode>? ?: emptyList<NativeDragPhaseNode>()
        }
}
