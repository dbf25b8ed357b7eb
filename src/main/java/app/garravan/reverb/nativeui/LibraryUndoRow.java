/*
 * Lays out one row with a message paragraph at the start and a text action right after it, using a
 * 16dp start inset, an 8dp gap, an 8dp end inset and 8dp above and below. onMeasure sizes the
 * action first and gives the message exactly the width left over; onLayout places both from those
 * measured widths and mirrors x for right-to-left layouts.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.math.MathKt;

public final class LibraryUndoRow extends ViewGroup {
    public ReverbViewEnvironment environment;
    public final ParagraphView message;
    public final ReverbLibraryTextAction action;

    public LibraryUndoRow(Context context, ReverbViewEnvironment environment, View anchor) {
        super(context);
        this.environment = environment;
        message = this.environment.paragraph(
                context,
                "",
                ReverbTextRole.BODY_MEDIUM,
                this.environment.getPalette().onSurface
        );
        action = new ReverbLibraryTextAction(context, this.environment, anchor);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A polite live region makes accessibility services announce changes to the message text
        // without interrupting current speech.
        message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(message);
        addView(action);
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(8f) is 21.
     */
    public final int dp(float value) {
        return MathKt.roundToInt(value * environment.getTextDensity().density);
    }

    public static void onLayout$place(LibraryUndoRow row, int contentHeight, View child, int x) {
        // Right-to-left mirroring: width 720, x 32 and a 200-wide child give left 488.
        int left = row.getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? row.getWidth() - x - child.getMeasuredWidth()
                : x;
        int padding = row.dp(8f);
        int top = FileProvider$$ExternalSyntheticOutline0.m(contentHeight - child.getMeasuredHeight(), 2f, padding);
        FileProvider$$ExternalSyntheticOutline0.m(top, left, top, left + child.getMeasuredWidth(), child);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentHeight = getHeight() - dp(8f) - dp(8f);
        onLayout$place(this, contentHeight, message, dp(16f));
        // The action starts after the message and gap: 32 + 456 + 16 = 504, so a 200-wide action
        // ends at 704, leaving the 8dp end inset.
        onLayout$place(this, contentHeight, action, dp(16f) + message.getMeasuredWidth() + dp(8f));
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // At density 2 and width 720 this is 720 - 32 - 16 = 672, shared by action and message.
        int actionWidth = Math.max(0, width - dp(16f) - dp(8f));
        boolean boundedHeight = MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED;
        int actionHeight = boundedHeight ? Math.max(0, MeasureSpec.getSize(heightSpec) - dp(8f) - dp(8f)) : 0;
        int actionHeightSpec = MeasureSpec.makeMeasureSpec(actionHeight, boundedHeight ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        action.measure(
                MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.AT_MOST),
                actionHeightSpec
        );
        // A 200-wide action leaves the message exactly 672 - 200 - 16 = 456.
        message.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, actionWidth - action.getMeasuredWidth() - dp(8f)), MeasureSpec.EXACTLY),
                actionHeightSpec
        );
        // The taller child plus 8dp above and below sets the row height.
        int height = Math.max(message.getMeasuredHeight(), action.getMeasuredHeight()) + dp(8f) + dp(8f);
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }
}
