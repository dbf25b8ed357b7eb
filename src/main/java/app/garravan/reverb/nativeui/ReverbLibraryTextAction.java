/*
 * A touch target that wraps a LibraryTextActionSurface, which shows a label and holds an action
 * callback. The wrapper is at least 48dp in each direction and centers the surface inside it. bind
 * pushes the environment, text, typography, color, callback and indication color into the surface,
 * then asks both views for layout. Every touch event is forwarded to the surface and shifted into
 * its coordinates, so touches anywhere in the larger target reach it. The wrapper itself is not
 * important for accessibility, and it drops the surface from its accessibility children unless the
 * surface's merged row has a node.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import garravan.ui.unit.DensityWithConverter;

public final class ReverbLibraryTextAction extends ViewGroup {
    /**
     * Cached from the environment's text density and refreshed by bind. onMeasure uses it for the
     * 48dp minimum.
     */
    public float density;

    public final LibraryTextActionSurface visual;

    public ReverbLibraryTextAction(
            Context context,
            ReverbViewEnvironment environment,
            View indication
    ) {
        super(context);
        density = environment.getTextDensity().density;
        visual = new LibraryTextActionSurface(context, environment, indication);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        setClipToPadding(false);
        addView(visual);
    }

    public final void bind(ReverbViewEnvironment environment, String text, int textColor, Function0 actionCallback) {
        // The text density is read once and used for both the cached density and the label's
        // typography.
        DensityWithConverter textDensity = environment.getTextDensity();
        density = textDensity.density;
        visual.environment = environment;
        visual.action = actionCallback;
        ParagraphView label = visual.label;
        label.setText(text);
        label.setTypography(ReverbButtonTextStyleKt.reverbButtonTextStyle(), textDensity,
                environment.getSharedFontResolver());
        label.setTextColor(textColor);
        visual.indication.updateColor(environment.getPalette().primary);
        // bindInput runs after the new environment and callback have been stored on the surface.
        visual.bindInput();
        visual.requestLayout();
        requestLayout();
    }

    public final ParagraphView getTextView() {
        return visual.label;
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList<View> children) {
        // The size is recorded first, so only the entries added by the superclass are inspected.
        int before = children.size();
        super.addChildrenForAccessibility(children);
        if (before == children.size()) return;
        // Without a merged row node, the surface is kept out of the accessibility children.
        if (visual.getMergedRowAccessibility().isNodePresent()) return;
        // Walking backward keeps the indexes of entries not yet visited stable while entries are
        // removed, and only the newly added range is scanned.
        for (int index = children.size() - 1; index >= before; index--) {
            if (children.get(index) == visual) children.remove(index);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centering rounds half-pixels up. For example, a width of 144 and a surface of 101 give
        // (43 / 2) = 21.5, which rounds to 22.
        int surfaceLeft = MathKt.roundToInt((getWidth() - visual.getMeasuredWidth()) / 2.0f);
        int surfaceTop = MathKt.roundToInt((getHeight() - visual.getMeasuredHeight()) / 2.0f);
        visual.layout(
                surfaceLeft,
                surfaceTop,
                surfaceLeft + visual.getMeasuredWidth(),
                surfaceTop + visual.getMeasuredHeight()
        );
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The surface is measured with the wrapper's own specs, so it never gets more room than
        // the wrapper.
        visual.measure(widthMeasureSpec, heightMeasureSpec);
        // At density 2.75 the minimum is 132px per side.
        int minimumSize = MathKt.roundToInt(density * 48.0f);
        setMeasuredDimension(
                View.resolveSize(Math.max(minimumSize, visual.getMeasuredWidth()), widthMeasureSpec),
                View.resolveSize(Math.max(minimumSize, visual.getMeasuredHeight()), heightMeasureSpec)
        );
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Forward every event to the surface in its own coordinate space.
        MotionEvent targetEvent = MotionEvent.obtain(event);
        // With the surface at left 22, a touch at x 30 arrives at x 8. Touches outside the surface
        // still go to it, with coordinates that may be negative or larger than its size.
        targetEvent.offsetLocation(-visual.getLeft(), -visual.getTop());
        try {
            return visual.dispatchTouchEvent(targetEvent);
        } finally {
            // Only the copy was shifted and is recycled, even if dispatch throws, so the caller's
            // event keeps its coordinates.
            targetEvent.recycle();
        }
    }
}
