/*
 * Builds a ReverbLibraryStatusView on demand. The context, frame clock and callback are captured
 * when the lambda is created. The environment, animation scope, nested pull object and input root
 * are read from content at the moment invoke runs, so the view gets whatever content holds at that
 * time.
 */
package app.garravan.reverb.nativeui

import android.content.Context

import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda40

import kotlinx.coroutines.CoroutineScope

import garravan.ui.runtime.MonotonicFrameClock

class ReverbLibraryScreenContentExternalSyntheticLambda12(
    @JvmField val context: Context,
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val clock: MonotonicFrameClock,
    @JvmField val lambda: NativeMainScreenViewExternalSyntheticLambda40,
) : Function0<ReverbLibraryStatusView> {

    override fun invoke(): ReverbLibraryStatusView {
        val environment: ReverbViewEnvironment = content.environment
        val animationScope: CoroutineScope = content.animationScope
        val nested = content.pull.nested
        val inputRoot: NativeMainScreenView = content.inputRoot
        return ReverbLibraryStatusView(context, environment, clock, animationScope, nested, inputRoot, lambda)
    }
}
