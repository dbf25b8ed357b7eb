/*
 * Contract that invalidateTree calls on non-paragraph views to refresh their ink.
 */
package garravan.ui.components;

/**
 * Views whose text ink has to be redrawn when the surface beneath them changes.
 */
public interface NativeTextSurfaceTarget {
    void invalidateTextSurfaceInk();
}
