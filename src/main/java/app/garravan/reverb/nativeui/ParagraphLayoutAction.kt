/*
 * A receiver-bound callable selected by kind. Kind 0 dismisses the export-clamp prompt on a
 * NativeCaptureUiOwner. Any other kind rebuilds a MultiParagraph for a ParagraphView from its
 * original-text cache. The rebuild reuses the cached text, density, resolver, line limit, overflow
 * and last constraints, but takes its style from the view.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl
import garravan.ui.graphics.Color
import garravan.ui.text.MultiParagraph
import garravan.ui.text.MultiParagraphIntrinsics
import garravan.ui.unit.Constraints

class ParagraphLayoutAction(
    arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Byte
) : () -> Any?, FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags) {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                val owner = receiver as NativeCaptureUiOwner
                owner.dismissExportClamp()
            }

            else -> {
                val view = receiver as ParagraphView
                val cache = view.originalCache
                val intrinsics = cache.intrinsics
                // Returns null until the cache has laid out once: a paragraph, intrinsics, a
                // previous direction and previous constraints must all exist.
                if (cache.paragraph == null || intrinsics == null || cache.previousDirection == null ||
                    cache.previousConstraints == null
                ) {
                    null
                } else {
                    val constraints = cache.previousConstraints!!
                    // An unspecified text color leaves the view's style as it is; any other color
                    // overrides the style's color.
                    val requestedStyle =
                        if (view.textColor == Color.Unspecified) view.textStyle
                        else view.textStyle.copy(color = view.textColor)
                    // Builds fresh intrinsics from the requested style instead of reusing the
                    // cached ones, and carries over only the maximum width and height of the
                    // previous constraints.
                    MultiParagraph(
                        intrinsics = MultiParagraphIntrinsics(
                            cache.text,
                            requestedStyle,
                            cache.density,
                            cache.resolver
                        ),
                        constraints = Constraints(
                            maxWidth = constraints.maxWidth,
                            maxHeight = constraints.maxHeight
                        ),
                        maxLines = cache.maximumLines,
                        overflow = cache.overflow
                    )
                }
            }
        }
    }
}
