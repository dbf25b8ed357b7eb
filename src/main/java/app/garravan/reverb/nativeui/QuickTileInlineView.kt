/*
 * A quick-tile editor view built on ReverbQuickTileEditor: it starts from the owner's target
 * buffer and the buffer options tileBufferOptions builds for the context, and it sends buffer
 * selection, dismiss and save back to the owner through lambdas. Closing it tears
 * everything down exactly once, and the held wheel is released only after the editor core.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.LocaleList

import androidx.lifecycle.LifecycleRegistry

import app.garravan.reverb.NativeQuickTileInlineOwner

import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.settings.ReverbQuickTileEditor

class QuickTileInlineView(
    context: Context,
    internal val owner: NativeQuickTileInlineOwner,
    internal val lifecycle: LifecycleRegistry,
    environment: ReverbEnvironment,
    themeUpdate: () -> Any?,
) : ReverbQuickTileEditor(
    context,
    environment,
    tileBufferOptions(context),
    owner.target.buffer,
    themeUpdate,
    QuickTileInlineViewBindSlot(owner),
    QuickTileInlineViewBindClose(owner),
    { owner.save(owner.target.buffer, owner.target.seconds) },
) {
    internal var optionLocales: LocaleList = resources.configuration.locales
    internal var options = tileBufferOptions(context)
    internal var maximum = 1

    internal var closed = false
    internal var exiting = false

    // Closes the editor core first; the wheel is always released and its view
    // cleared afterwards, even when one of the closes throws.
    override fun close() {
        // A second close returns at once, so neither the core nor the wheel is ever closed twice.
        if (closed) return
        closed = true
        try {
            super.close()
        } finally {
            // The field is emptied before the wheel is closed, so the reference is gone even if
            // that close throws.
            val toRelease = wheel
            wheel = null
            try {
                toRelease?.close()
            } finally {
                replaceWheelView(null)
            }
        }
    }

    internal var wheel: NativeNotificationDurationWheel? = null
}
