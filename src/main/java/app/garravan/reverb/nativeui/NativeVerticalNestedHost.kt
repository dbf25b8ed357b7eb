/*
 * Declares the nested vertical-scroll hooks a host implements: non-suspending pre/post scroll
 * deltas tagged by source, and suspending pre/post fling calls, each returning a Float.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeVerticalScrollSource

internal interface NativeVerticalNestedHost {
    fun preScroll(available: Float, source: NativeVerticalScrollSource): Float

    fun postScroll(
        consumed: Float,
        available: Float,
        source: NativeVerticalScrollSource,
    ): Float

    suspend fun preFling(available: Float): Float
    suspend fun postFling(consumed: Float, available: Float): Float
}
