/*
 * A card that holds one LibraryUndoRow on a ReverbGroupLayout surface filled with the palette's
 * surfaceContainerHigh color. The row spans the surface content's width at its own height. The
 * card measures the surface with its own specs, takes exactly that size, and lays the surface over
 * its whole area.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

import app.garravan.reverb.NativeMainScreenView;

public final class ReverbLibraryUndoCard extends ViewGroup {
    /**
     * Read only in the constructor for the fill color, so replacing this field later does not
     * recolor the surface.
     */
    public ReverbViewEnvironment environment;

    public final ReverbGroupLayout surface;

    public final LibraryUndoRow row;

    public ReverbLibraryUndoCard(
            Context context,
            ReverbViewEnvironment environment,
            NativeMainScreenView nativeInputRoot
    ) {
        super(context);
        this.environment = environment;
        surface = new ReverbGroupLayout(context, 18.0f);
        // The card's fill sits under the row's on-surface text and primary action.
        surface.setPalette(this.environment.getPalette().surfaceContainerHigh, 0);
        // The row receives nativeInputRoot, and the card itself does not otherwise use it.
        row = new LibraryUndoRow(context, this.environment, nativeInputRoot);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        surface.content.addView(
                row,
                new ReverbGroupLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        addView(surface);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        surface.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        surface.measure(widthMeasureSpec, heightMeasureSpec);
        // The surface's size is copied as is, with no resolveSize, so the card's result holds to
        // the specs only if the surface's own measurement does.
        setMeasuredDimension(surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }
}
