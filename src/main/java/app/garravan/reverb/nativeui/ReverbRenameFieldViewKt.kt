@file:JvmName("ReverbRenameFieldViewKt")

package app.garravan.reverb.nativeui

import garravan.ui.text.PlatformTextStyle
import garravan.ui.text.TextStyle
import garravan.ui.text.style.LineHeightStyle

/**
 * The base supplies centred, untrimmed line height that BODY_LARGE alone lacks; merge keeps base
 * fields wherever BODY_LARGE leaves them unspecified.
 */
val renameInheritedBody: TextStyle = TextStyle.Default.copy(
    platformStyle = PlatformTextStyle(),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
).merge(ReverbParagraphStyles.get(ReverbTextRole.BODY_LARGE))

/**
 * BODY_SMALL's set fields win, while line-height style and family carry over from the body style.
 */
val renameSupportingStyle: TextStyle =
    renameInheritedBody.merge(ReverbParagraphStyles.get(ReverbTextRole.BODY_SMALL))
