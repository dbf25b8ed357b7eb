/*
 * Builds the button label text style in layers. A base style centers text within its line height
 * without trimming. That base is merged with the body-large paragraph style, and the result is
 * then merged with the label-large style.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.PlatformTextStyle
import garravan.ui.text.TextStyle
import garravan.ui.text.style.LineHeightStyle

// Centers text vertically within its line height without trimming.
private val ReverbButtonTextStyle: TextStyle =
    TextStyle.Default.copy(
        platformStyle = PlatformTextStyle(),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

internal val inheritedButtonBase: TextStyle =
    ReverbButtonTextStyle.merge(ReverbParagraphStyles[ReverbTextRole.BODY_LARGE])

internal val releasedButtonLabel: TextStyle =
    ReverbParagraphStyles[ReverbTextRole.LABEL_LARGE]

internal val inheritedButtonLabel: TextStyle =
    inheritedButtonBase.merge(releasedButtonLabel)

/**
 * Returns the same precomputed style instance on every call.
 */
internal fun reverbButtonTextStyle(): TextStyle = inheritedButtonLabel
