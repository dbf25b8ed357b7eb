/*
 * One zero-argument function object standing in for several bound method references; kind alone
 * chooses what invoke does: 1 starts a range export's selection-duration edit, 16 gives a control
 * row's merged accessibility state, 17 publishes a decorative icon's tint transition onto its glyph
 * and 28 publishes a pull-refresh surface's colour transition onto its paint.
 */
package garravan.ui.components

import app.garravan.reverb.RangeExportEditorState
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeActionSheet$bind$1`(
    arity: Int,
    target: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val kind: Byte,
) : FunctionReferenceImpl(arity, target, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? = when (kind.toInt()) {
        1 -> (receiver as RangeExportEditorState).beginSelectionDurationEdit()
        16 -> (receiver as NativeControlRow).accessibilityState()
        17 -> (receiver as NativeDecorativeIconView).run {
            currentTint = tintMotion.color(0)
            glyph.setTint(currentTint)
            invalidate()
        }
        28 -> (receiver as NativePullRefreshSurface).run {
            paint.color = motion.color(0)
            invalidate()
        }
        else -> throw IllegalArgumentException("NativeActionSheet\$bind\$1 kind $kind")
    }
}
