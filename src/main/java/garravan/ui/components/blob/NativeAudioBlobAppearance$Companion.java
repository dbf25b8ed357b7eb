/*
 * Holds one shared Default instance that is created when the class loads and never replaced.
 */
package garravan.ui.components.blob;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

public final class NativeAudioBlobAppearance$Companion {
    public static final DifferentialMotionFlingController$$ExternalSyntheticLambda0 Default = new DifferentialMotionFlingController$$ExternalSyntheticLambda0();

    public NativeAudioBlobAppearance$Companion() {
    }
}
