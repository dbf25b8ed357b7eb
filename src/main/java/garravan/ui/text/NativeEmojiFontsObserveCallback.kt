/*
 * An EmojiCompat init callback that holds a shared active flag and an on-loaded action, with no
 * overrides of its own.
 */
package garravan.ui.text

import androidx.emoji2.text.EmojiCompat
import kotlin.jvm.internal.Ref
import garravan.ui.graphics.NoiseTileCacheLambda

class NativeEmojiFontsObserveCallback(
    val active: Ref.BooleanRef,
    val onLoaded: NoiseTileCacheLambda
) : EmojiCompat.InitCallback()
