package garravan.ui.reverb

import garravan.ui.common.NativeSpringFineSeekState

/** Builds a [NativeSpringFineSeekState] from its two callbacks. */
internal val createNativeSpringFineSeekState: (() -> Unit, () -> Unit) -> NativeSpringFineSeekState =
    ::NativeSpringFineSeekState
