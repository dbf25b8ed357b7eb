/*
 * Provides the monospaced small-body style used for the time labels, plus measure-spec helpers
 * that clamp negative sizes to zero before building them.
 */
@file:JvmName("ReverbLibraryPlayerViewKt")

package app.garravan.reverb.nativeui

import android.view.View

import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontFamily

val playerTimeTypography: TextStyle =
    ReverbParagraphStyles.get(ReverbTextRole.BODY_SMALL).copy(fontFamily = FontFamily.Monospace)

fun libraryPlayerExact(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

fun libraryPlayerAtMost(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.AT_MOST)
