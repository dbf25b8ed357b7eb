/*
 * Three untyped slots, mMetadataRepo, mSpanFactory and mGlyphChecker, whose meaning is fixed by
 * the code that fills them (an about window's typography, theme and panel recipe; a
 * lifecycle-bound permission owner; the about dialog's recipe and dialog; a library row's menu
 * origin as recording id, row and origin), and every reader casts a slot back to the type its
 * filler stored. Built with kind 3 it holds the onboarding navigation state: the active back
 * target in mGlyphChecker (none at first), the tokens of pending navigations in mSpanFactory and
 * their cancel hooks in mMetadataRepo. Built with kind 2 and the main screen as owner it is that
 * screen's pointer geometry: the window coordinates rooted at the owner in mMetadataRepo, and
 * mSpanFactory set while the screen's hit layout is placed.
 */
package garravan.ui.common

import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.PreviewTrackAction
import app.garravan.reverb.PreviewTrackQuietOwner
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.ReverbTheme

class SlotHolder3() {
    @JvmField var mMetadataRepo: Any? = null
    @JvmField var mSpanFactory: Any? = null
    @JvmField var mGlyphChecker: Any? = null
    internal lateinit var owner: NativeMainScreenView

    constructor(kind: Byte) : this() {
        when (kind.toInt()) {
            3 -> {
                mSpanFactory = LinkedHashSet<Any>()
                mMetadataRepo = LinkedHashMap<Any, () -> Unit>()
            }
        }
    }

    internal constructor(kind: Byte, owner: NativeMainScreenView) : this() {
        this.owner = owner
        if (kind.toInt() == 2) mMetadataRepo = NativeWindowPointerCoordinates { owner }
    }

    /** The about window's appearance: its typography, the theme and the floating panel recipe. */
    constructor(theme: ReverbTheme) : this() {
        mMetadataRepo = theme.appearance.typography
        mSpanFactory = theme
        mGlyphChecker = theme.appearance.modals.floating
    }

    constructor(mMetadataRepo: Any?, mSpanFactory: Any?, mGlyphChecker: Any?) : this() {
        this.mMetadataRepo = mMetadataRepo
        this.mSpanFactory = mSpanFactory
        this.mGlyphChecker = mGlyphChecker
    }

    /**
     * As a preview-track handle (the AudioTrack in mMetadataRepo, its PreviewTrackQuietOwner in
     * mSpanFactory): pauses and flushes the track, once.
     */
    fun requestQuiet() {
        (mSpanFactory as PreviewTrackQuietOwner).silence(PreviewTrackAction(this, 0), PreviewTrackAction(this, 1))
    }
}
