/*
 * The audio blob's slot in the UI appearance; the blob's colours and label styles are built per
 * environment as a NativeAudioBlobStyle, so the appearance only carries the shared Default.
 */
package garravan.ui.components.blob;

public final class NativeAudioBlobAppearance {
    public static final NativeAudioBlobAppearance Default = new NativeAudioBlobAppearance();
}
