/*
 * A button-like view for stepping the dropdown one option backward (direction -1) or forward
 * (direction 1). place() fits it into the rail above or below the focused row and shows it only
 * when there is room, and contains() hit-tests against the same stored bounds. Availability
 * toggles visibility, enabled, clickable and focusable together, and clears the pressed state and
 * row indication whenever the cue is hidden or the press is cancelled.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.garravan.reverb.R;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function1;

import garravan.ui.interaction.view.RowIndication;

/** Dropdown overflow cue with a 48 dp touch target and row indication. */
public final class NativeDropdownOverflowCue extends View {
    public final int direction;
    public final NativeDropdownOverflowCueBounds bounds;
    public final float density;
    public final int ink;
    @Nullable public RowIndication indication;

    public NativeDropdownOverflowCue(
            @NonNull Context context, int direction, float density, int ink, @NonNull Function1 onClick) {
        super(context);
        this.direction = direction;
        this.density = density;
        this.ink = ink;
        // The touch target is 48 dp rounded to pixels, at least 1. At density 2 that is 96 px.
        bounds = new NativeDropdownOverflowCueBounds(direction, Math.max(1, MathKt.roundToInt(48f * density)));
        setContentDescription(context.getString(
                direction < 0 ? R.string.native_dropdown_previous_option : R.string.native_dropdown_next_option));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The click handler receives this cue, so one handler can serve both directions by reading
        // direction.
        setOnClickListener(view -> onClick.invoke(this));
        // Starts hidden and disabled until place() finds room.
        setAvailable(false);
    }

    /** Places this cue in the rail beside the selected row, or hides it when there is no room. */
    public final void place(
            int railWidth,
            float railTop,
            float railBottom,
            float activeFocusVisualY,
            int chevronHeight,
            boolean selectedRowInteractive,
            boolean available) {
        // Clears placed first, so any early exit leaves the cue hidden and contains() false.
        int targetPx = bounds.targetPx;
        boolean placed = false;
        bounds.placed = false;
        if (available
                && railWidth > 0
                && chevronHeight > 0
                && Float.isFinite(activeFocusVisualY)
                && Float.isFinite(railTop)
                && Float.isFinite(railBottom)) {
            // Rounds the top up and the bottom down so the cue stays inside the rail, and clamps
            // the top at 0.
            int top = (int) (float) Math.ceil((double) railTop);
            if (top < 0) top = 0;
            int bottom = (int) (float) Math.floor((double) railBottom);
            if (bottom > top) {
                int railHeight = bottom - top;
                // Caps the height. A non-interactive selected row allows up to the rail height
                // minus one target. For example, rail top 10.4 and bottom 300.7 become 11 and 300,
                // giving a height of 289 and a cap of max(96, 193) = 193.
                int verticalHalf = selectedRowInteractive ? railHeight / 3 : Math.max(railHeight / 3, railHeight - targetPx);
                // Keeps a gap of one sixth of the chevron height around the focus line. Chevron 24
                // and focus at 150 give a gap of 4, an upper room of 146 - 11 = 135, and a lower
                // room of 300 - 154 = 146.
                float rowGap = (float) chevronHeight / 6f;
                float upperGap = activeFocusVisualY - rowGap;
                int upperRoom = (int) (float) Math.floor(upperGap) - top;
                int lowerRoom = bottom - (int) (float) Math.ceil(activeFocusVisualY + rowGap);
                // The forward cue uses the room below the focus and the backward cue the room
                // above. With the numbers above and direction 1, reach = min(193, 96, 146) = 96.
                int reach = Math.min(verticalHalf, Math.min(targetPx, direction >= 0 ? lowerRoom : upperRoom));
                if (reach > 0) {
                    int width = Math.min(railWidth, targetPx);
                    // Centered horizontally. A rail 120 wide with a 96 px target gives left 12 and
                    // right 108.
                    bounds.left = (railWidth - width) / 2;
                    bounds.right = bounds.left + width;
                    // The forward cue sits against the rail bottom, here spanning 204 to 300. The
                    // backward cue sits against the rail top.
                    if (direction >= 0) top = bottom - reach;
                    bounds.top = top;
                    bounds.bottom = top + reach;
                    placed = true;
                    bounds.placed = true;
                }
            }
        }

        if (placed) {
            int width = bounds.right - bounds.left;
            int height = bounds.bottom - bounds.top;
            // Measure and layout run only when the size or position actually changed, which avoids
            // extra passes on repeated placement.
            if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
                measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            if (getLeft() != bounds.left || getTop() != bounds.top || getRight() != bounds.right || getBottom() != bounds.bottom) {
                layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
        // Availability changes only when visibility disagrees with the placement result.
        if ((getVisibility() == VISIBLE) != placed) setAvailable(placed);
    }

    /**
     * Hit-tests against the stored bounds with half-open edges, and only while the cue is shown,
     * enabled and placed.
     */
    public final boolean contains(float x, float y) {
        return getVisibility() == VISIBLE && isEnabled() && bounds.placed && x >= (float) bounds.left
                && x < (float) bounds.right && y >= (float) bounds.top && y < (float) bounds.bottom;
    }

    public final void cancelPress() {
        if (!isPressed()) return;
        setPressed(false);
        // Resets the indication and shows it again only if the cue is still on screen.
        RowIndication row = indication;
        if (row != null) {
            row.resetForDetach();
            row.setVisible(isAttachedToWindow() && isShown(), false);
        }
    }

    /**
     * Reported to accessibility services as a button.
     */
    @Override public CharSequence getAccessibilityClassName() { return "android.widget.Button"; }

    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        RowIndication row = indication;
        // Keeps the indication sized to the cue's current pixel size.
        if (row != null) row.onMeasured(density, width, height);
    }

    @Override public final boolean performClick() {
        // Clicks are ignored while the cue is detached, hidden or disabled.
        return isAttachedToWindow() && isShown() && isEnabled() && super.performClick();
    }

    @Override public final void onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents();
        cancelPress();
    }

    @Override public final void onDetachedFromWindow() {
        setPressed(false);
        super.onDetachedFromWindow();
    }

    private void setAvailable(boolean available) {
        // Hiding clears any press and indication, so a hidden cue never stays highlighted.
        if (!available) {
            setPressed(false);
            RowIndication row = indication;
            if (row != null) row.resetForDetach();
        }
        // INVISIBLE keeps the view attached while it draws nothing and accepts no input.
        setVisibility(available ? VISIBLE : INVISIBLE);
        setEnabled(available);
        setClickable(available);
        setFocusable(available);
    }
}
