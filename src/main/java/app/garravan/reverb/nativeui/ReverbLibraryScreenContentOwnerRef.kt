/*
 * Adapts a one-argument function call to ReverbLibraryScreenContent.publish, passing each
 * presentation it receives straight on.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryPresentation

internal class ReverbLibraryScreenContentOwnerRef(
    private val receiver: ReverbLibraryScreenContent
) : Function1<NativeLibraryPresentation, Unit> {
    override fun invoke(presentation: NativeLibraryPresentation) {
        receiver.publish(presentation)
    }
}
