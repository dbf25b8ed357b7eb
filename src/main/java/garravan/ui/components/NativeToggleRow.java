/*
 * A settings row with an optional leading icon, a title over an optional summary, and a trailing
 * switch, read by accessibility as one merged switch node. Activating the row runs onClick and
 * asks onToggle for the opposite of the switch's checked state; the owner binds the new state
 * back. density is the density the row was last laid out for; close stops later binds.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.text.view.NativeMergedRowRole;
import garravan.ui.text.view.ParagraphView;

/**
 * A NativeControlRow that measures and places its own children: the switch takes its natural size,
 * and the title and summary take the width left between the 16 dp padding, the optional 24 dp icon
 * and the switch. The row is never shorter than 56 dp. The base class's mergedRowAccessibility
 * acts as the delegate, and its role view is added last and stretched over the whole row.
 */
public final class NativeToggleRow extends NativeControlRow implements AutoCloseable {
    public final ParagraphView title;
    public final ParagraphView summary;
    public final NativeMaterialSwitchView switch_;
    public final Function0<Unit> onClick;
    public final Function1<Boolean, Unit> onToggle;
    public View leadingIcon;
    /**
     * Public and mutable; px reads it on every measure and layout, so a new value rescales all
     * spacing at the next pass.
     */
    public float density;
    public boolean closed;

    public NativeToggleRow(Context context, ParagraphView title, ParagraphView summary,
            NativeMaterialSwitchView switch_, Function0<Unit> onClick, Function1<Boolean, Unit> onToggle) {
        super(context, NativeMergedRowRole.SWITCH, onClick);
        this.title = title;
        this.summary = summary;
        this.switch_ = switch_;
        this.onClick = onClick;
        this.onToggle = onToggle;
        this.density = context.getResources().getDisplayMetrics().density;
        // Title and summary are not focus stops, so the screen reader reaches them through the
        // merged row.
        title.setScreenReaderFocusable(false);
        summary.setScreenReaderFocusable(false);
        addView(title);
        addView(summary);
        addView(switch_);
        addView(mergedRowAccessibility.getRoleView$app());
        setAccessibilityDelegate(mergedRowAccessibility);
    }

    /** Replaces the leading icon; null removes it. */
    public final void setLeadingIcon(View icon) {
        // The old icon is removed first. A new icon goes in at index 0, and null only removes.
        if (leadingIcon != null) removeView(leadingIcon);
        leadingIcon = icon;
        if (icon != null) addView(icon, 0);
        requestLayout();
    }

    @Override
    public boolean getHasRowAction() {
        // After close the row reports no row action, while the children and callbacks remain.
        return !closed;
    }

    @Override
    public final void activateRow() {
        onClick.invoke();
        // The checked state is read at activation and switch_ is not changed here, so the switch
        // only moves once the new state is bound back.
        onToggle.invoke(!switch_.checked);
    }

    @Override
    public final List accessibilityChildren() {
        List<View> children = new ArrayList<>();
        children.add(title);
        // An INVISIBLE summary still takes space in layout but is left out of the accessibility
        // children, since only VISIBLE counts here.
        if (summary.getVisibility() == View.VISIBLE) children.add(summary);
        return children;
    }

    private int px(int dp) {
        // Rounds to the nearest pixel; 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int padding = px(16);
        int gap = px(16);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        switch_.measure(unspecified, unspecified);
        int leading = 0;
        if (leadingIcon != null) {
            leadingIcon.measure(MeasureSpec.makeMeasureSpec(px(24), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(px(24), MeasureSpec.EXACTLY));
            leading = leadingIcon.getMeasuredWidth() + gap;
        }
        // The text gets the width left after two paddings, the icon plus its gap, a gap and the
        // switch, never less than 0. At 1080 px and density 3 with a 156 px switch and no icon, it
        // gets 1080 - 96 - 48 - 156 = 780.
        int textWidth = Math.max(0, width - padding * 2 - leading - gap - switch_.getMeasuredWidth());
        int textSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
        title.measure(textSpec, unspecified);
        int textHeight = title.getMeasuredHeight();
        if (summary.getVisibility() != View.GONE) {
            summary.measure(textSpec, unspecified);
            textHeight += summary.getMeasuredHeight();
        }
        // The content is at least 56 - 24 = 32 dp, so with the 12 dp padding above and below the
        // row is at least 56 dp; at density 3 that is 96 + 72 = 168 px.
        int content = Math.max(Math.max(textHeight, switch_.getMeasuredHeight()), px(56) - px(12) * 2);
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec),
                View.resolveSize(content + px(12) * 2, heightMeasureSpec));
        // The role view is measured to exactly the row's size.
        mergedRowAccessibility.getRoleView$app().measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int padding = px(16);
        int gap = px(16);
        int height = getHeight();
        int start = padding;
        if (leadingIcon != null) {
            place(leadingIcon, start, (height - leadingIcon.getMeasuredHeight()) / 2);
            start += leadingIcon.getMeasuredWidth() + gap;
        }
        int textHeight = title.getMeasuredHeight()
                + (summary.getVisibility() != View.GONE ? summary.getMeasuredHeight() : 0);
        // The title and summary are centred as one block, with the summary directly under the
        // title.
        int textTop = (height - textHeight) / 2;
        place(title, start, textTop);
        if (summary.getVisibility() != View.GONE) place(summary, start, textTop + title.getMeasuredHeight());
        place(switch_, getWidth() - padding - switch_.getMeasuredWidth(), (height - switch_.getMeasuredHeight()) / 2);
        mergedRowAccessibility.getRoleView$app().layout(0, 0, getWidth(), height);
        // The row indication is laid out after every child has been placed.
        layoutRowIndication();
    }

    // Places a child from the start edge, mirrored in right-to-left layouts.
    private void place(View child, int left, int top) {
        // In RTL a row 1000 px wide places a 100 px child given left 48 at 852.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) left = getWidth() - left - child.getMeasuredWidth();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public final void close() {
        closed = true;
    }
}
