/*
 * Abstract segmented presentation holding a surface style; subclasses implement setOutlineWidth in
 * pixels.
 */
package garravan.ui.components;

public abstract class DefaultSegmentedPresentation implements NativeSegmentedPresentation {
    public NativeSurfaceStyle paint;

    public abstract void setOutlineWidth(float px);
}
