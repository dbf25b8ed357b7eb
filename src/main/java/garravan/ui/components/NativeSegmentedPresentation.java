/*
 * Contract for a segmented control's surface: expose its ViewGroup, report painted surface values,
 * take the segment host as content and apply a palette.
 */
package garravan.ui.components;

import android.view.ViewGroup;

import garravan.ui.controls.ControlPalette;

public interface NativeSegmentedPresentation {
    ViewGroup getSurface();

    Integer getPaintedSurfaceColor();

    long getPaintedTextSurface();

    void setContent(ViewGroup host);

    void bindSurface(ControlPalette palette);
}
