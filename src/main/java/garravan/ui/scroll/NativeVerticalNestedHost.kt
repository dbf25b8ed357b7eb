/*
 * Declares the hooks a vertical nested-scroll host offers around drags and flings, each returning
 * a Float, plus a drag-cancel callback that defaults to null.
 */
package garravan.ui.scroll

@Suppress("kotlin:S6539")
interface NativeVerticalNestedHost {
    fun preScroll(available: Float, source: NativeVerticalScrollSource): Float

    fun postScroll(
        consumed: Float,
        available: Float,
        source: NativeVerticalScrollSource,
    ): Float

    suspend fun preFling(available: Float): Float

    suspend fun postFling(consumed: Float, available: Float): Float

    val onPointerDragCancelled: (() -> Unit)?
        get() = null
}
