/*
 * Bundles the capture sheets and the save-status view into one closeable unit. Closing passes both
 * close functions to captureReleaseAll.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureContentView
import app.garravan.reverb.NativeCaptureUiOwner

import kotlinx.coroutines.CoroutineScope

class NativeCaptureTransientHost(
    view: NativeCaptureContentView,
    environment: ReverbViewEnvironment,
    owner: NativeCaptureUiOwner,
    host: NativeMaterialButtonHost,
    scope: CoroutineScope
) : AutoCloseable {
    /**
     * Makes close idempotent, so a second call releases nothing again.
     */
    var closed = false

    val sheets = NativeCaptureSheets(view, owner)

    /**
     * The status view's cancel action calls the owner's cancelExport.
     */
    val status = CaptureSaveStatusView(view.context, environment, host, scope, owner::cancelExport)

    override fun close() {
        if (closed) return
        closed = true
        captureReleaseAll(listOf(sheets::close, status::close))
    }
}
