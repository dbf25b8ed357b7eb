/*
 * Supplies pointer hit-testing geometry for the main screen view held in owner. The layout reports
 * placement and size from that view and maps screen positions through coordinates. On each read it
 * also rebuilds the child hit list, walking the view's draw order from top to bottom and
 * collecting each known child's hit layout. Only placed and size check whether owner is assigned,
 * so owner must be set before screenToLocal or childrenInHitOrder is used.
 */
package app.garravan.reverb

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

internal class MainPointerGeometry {
    lateinit var owner: NativeMainScreenView
    /**
     * The lambda reads owner only when coordinates need it, so this can be built before owner is
     * assigned.
     */
    val coordinates = NativeWindowPointerCoordinates { owner }
    val layout: NativeViewPointerHitLayout = object : NativeViewPointerHitLayout {
        override val placed: Boolean get() = this@MainPointerGeometry::owner.isInitialized && owner.isAttachedToWindow

        override val size: Size
            get() = if (this@MainPointerGeometry::owner.isInitialized) {
                Size(owner.width.toFloat(), owner.height.toFloat())
            } else {
                Size(0f, 0f)
            }

        override val minimumTouchTarget: Size
            get() = Size(0f, 0f)

        override val nodes: List<Nothing>
            get() = emptyList()

        override fun screenToLocal(position: Offset): Offset {
            return coordinates.coordinates(owner).local(position)
        }

        override fun withinLayerBounds(position: Offset): Boolean {
            return true
        }

        // Hit layouts of the owner's children, topmost drawn child first.
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() {
                val view = owner
                val feedbackOverlay = view.feedback
                return buildList {
                    // Reversing the draw order puts the last-drawn child first. when compares by
                    // equality, and children matching no branch add nothing.
                    view.drawOrder.asReversed().forEach { child ->
                        when (child) {
                            view.home -> {
                                val home = view.homePointer
                                // refresh runs before the home layout is requested, and a null
                                // layout adds nothing.
                                home.refresh()
                                home.layoutFor(home.home)?.let(::add)
                            }

                            view.settings -> (view.settingsPointer?.layout as NativeViewPointerHitLayout?)?.let(::add)
                            view.libraryLayer -> view.libraryPointer?.layout?.let(::add)
                            view.incidents -> add(view.incidentsPointer.layout)
                            feedbackOverlay -> {
                                // The overlay's coordinates are re-based from this view's window
                                // position on every read, before its hit layout is added.
                                val parent = view.pointer.coordinates.windowPositionInScreen
                                feedbackOverlay.coordinates.beginFromParent_szfHCVE(parent)
                                add(feedbackOverlay.hitLayout)
                            }

                            view.libraryToolbar -> add(
                                view.shellLayouts.getOrPut(child) {
                                    NativeMainScreenView.ShellLayout(view, child)
                                },
                            )

                            else -> Unit
                        }
                    }
                }
            }
    }
}
