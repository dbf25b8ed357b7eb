/*
 * Four untyped slots, mMetadataList, mEmojiCharArray, mRootNode and mTypeface, whose meaning is
 * fixed by the code that fills them (a theme's appearance, palette, density and font pool; an
 * onboarding page owner's actions, lifecycle observer and callbacks; a top bar's parts), and every
 * reader casts a slot back to the type its filler stored. Built around a RowIndication it is a
 * click indication sink: the indication in mMetadataList, the press-position mapper in
 * mEmojiCharArray, the entered states in mRootNode and a reused point in mTypeface; presses map
 * their position and arrive as ripple commands (queued until the indication is measured), hover
 * and focus become indication states. Built around a root view it is a text-semantics geometry:
 * capture places a view's bounds in the root, clipped by the clip policy and the source window.
 * Kind 4 is the feedback host's geometry: unclipped, limited to the feedback window.
 */
package garravan.ui.common

import android.graphics.PointF
import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken
import garravan.ui.interaction.view.RowIndication
import garravan.ui.text.view.NativeTextPlainAccessibility
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import java.util.IdentityHashMap

@Suppress("UNCHECKED_CAST")
open class SlotHolder4() : NativeClickIndication {
    @JvmField var mMetadataList: Any? = null
    @JvmField var mEmojiCharArray: Any? = null
    @JvmField var mRootNode: Any? = null
    @JvmField var mTypeface: Any? = null

    internal constructor(indication: RowIndication, mapPressPosition: (PointF) -> Unit) : this() {
        mMetadataList = indication
        mEmojiCharArray = mapPressPosition
        mRootNode = IdentityHashMap<NativeStateToken, RowIndication.StateToken>()
        mTypeface = PointF()
    }

    /** A missing clip policy leaves every view unclipped; a missing source window clips nothing. */
    @JvmOverloads
    constructor(
        root: View,
        clipPolicy: NativeTextSemanticsClipPolicy?,
        sourceWindow: (() -> View?)? = null,
        transforms: NativeTextSemanticsTransformPolicy? = null,
    ) : this() {
        mMetadataList = NativeTextPlainAccessibility(
            root,
            { view -> clipPolicy?.localClip(view) ?: NativeTextSemanticsClip.Unclipped },
            sourceWindow?.let { window ->
                { (window() ?: root).let { Rect(0f, 0f, it.width.toFloat(), it.height.toFloat()) } }
            },
            transforms,
        )
    }

    constructor(root: View, feedback: () -> View?, transforms: NativeTextSemanticsTransformPolicy, kind: Int) :
        this(root, null, feedback, transforms)

    /** Where clip, offset by the packed offset, lies in the root; null while detached. */
    open fun capture(view: View, offset: Long = 0L, clip: Rect): PlainTextAccessibilityGeometry? =
        (mMetadataList as NativeTextPlainAccessibility).capture(view, Offset(offset), clip)

    override fun press(press: NativePressToken) {
        val point = mTypeface as PointF
        point.set(press.x, press.y)
        (mEmojiCharArray as (PointF) -> Unit)(point)
        command(RowIndication.PressCommand.Press(point.x, point.y))
    }

    override fun release(press: NativePressToken) = command(RowIndication.PressCommand.End)

    override fun cancel(press: NativePressToken) = command(RowIndication.PressCommand.End)

    override fun stateEnter(token: NativeStateToken) {
        val indication = mMetadataList as RowIndication
        val entered = RowIndication.StateToken(
            if (token.kind == NativeStateToken.Kind.HOVER) RowIndication.StateKind.HOVER else RowIndication.StateKind.FOCUS,
        )
        indication.states.add(entered)
        indication.updateState()
        (mRootNode as IdentityHashMap<NativeStateToken, RowIndication.StateToken>)[token] = entered
    }

    /** An exit without a matching enter is ignored. */
    override fun stateExit(token: NativeStateToken) {
        val indication = mMetadataList as RowIndication
        val state = (mRootNode as IdentityHashMap<NativeStateToken, RowIndication.StateToken>).remove(token) ?: return
        indication.states.remove(state)
        indication.updateState()
    }

    private fun command(command: RowIndication.PressCommand) {
        val indication = mMetadataList as RowIndication
        if (indication.measured) indication.applyPress(command) else indication.pendingPresses.add(command)
    }
}
