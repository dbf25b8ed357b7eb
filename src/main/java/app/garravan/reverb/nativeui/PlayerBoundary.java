/*
 * Turns a text label into an adjustable trim boundary, start or end, for the library player,
 * usable through focus, keys and accessibility services. Until bind runs, state and actions are
 * null and every listener does nothing. After that, bind supplies the latest state and actions and
 * makes the label focusable only when trimming is active, input is enabled and the duration yields
 * limits. Focus selects this boundary, arrow keys move it by one second, and Home or End jump to a
 * limit. Accessibility services see a seek bar measured in seconds. Every edit goes through
 * editBoundary, whose Boolean result decides whether the event counts as handled.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import garravan.ui.common.DropdownGroupKt;
import garravan.ui.reverb.InlineFineSeekTarget;
import app.garravan.reverb.InlineTrimBoundaryActionKt;
import app.garravan.reverb.R;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class PlayerBoundary {
    public LibraryPlayerActions actions;
    public LibraryPlayerUiState state;
    public final ParagraphView label;
    public final InlineFineSeekTarget target;

    public PlayerBoundary(ParagraphView label, InlineFineSeekTarget target) {
        this.label = label;
        this.target = target;
        // Gaining focus while boundary input is enabled tells the actions which boundary is being
        // edited.
        label.setOnFocusChangeListener((view, focused) -> {
            LibraryPlayerUiState current = state;
            LibraryPlayerActions currentActions = actions;
            if (focused && current != null && current.getBoundaryInputEnabled() && currentActions != null) {
                currentActions.selectBoundary.invoke(target);
            }
        });
        label.setOnKeyListener((view, keyCode, event) -> {
            LibraryPlayerUiState current = state;
            IntRange limits = current != null
                ? InlineTrimBoundaryActionKt.inlineTrimBoundaryLimits(current.getDurationMillis(), target)
                : null;
            // Only key-down events in trim mode with known limits are handled; everything else
            // returns false so the view's default handling still runs.
            if (current == null || !current.getTrimMode() || limits == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // Any target other than TRIM_START reads the trim end.
            int value = target == InlineFineSeekTarget.TRIM_START ? current.getTrimStartMillis() : current.getTrimEndMillis();
            double next;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Arrow keys step by 1000 ms, so from a start of 5000 ms, left gives 4000.0;
                    // the value is not clamped here.
                    next = value - 1000.0;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    next = value + 1000.0;
                    break;
                // Home and End jump to the first and last millisecond allowed by the limits.
                case KeyEvent.KEYCODE_MOVE_HOME:
                    next = limits.getFirst();
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    next = limits.getLast();
                    break;
                default:
                    return false;
            }
            LibraryPlayerActions currentActions = actions;
            // Without actions, or when editBoundary returns false, the key is reported as
            // unhandled.
            Boolean handled = currentActions != null ? (Boolean) currentActions.editBoundary.invoke(target, next) : null;
            return handled != null && handled;
        });
        label.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                LibraryPlayerUiState current = state;
                // Without state the node keeps only the defaults from super.
                if (current == null) {
                    return;
                }
                boolean enabled = current.getBoundaryInputEnabled();
                IntRange limits = InlineTrimBoundaryActionKt.inlineTrimBoundaryLimits(current.getDurationMillis(), target);
                if (!current.getTrimMode() || limits == null) {
                    return;
                }
                int value = target == InlineFineSeekTarget.TRIM_START ? current.getTrimStartMillis() : current.getTrimEndMillis();
                // Reported with the SeekBar class name so accessibility services treat the label
                // as a slider.
                info.setClassName("android.widget.SeekBar");
                info.setContentDescription(host.getContext().getString(
                    target == InlineFineSeekTarget.TRIM_START
                        ? R.string.trim_start_accessibility
                        : R.string.trim_end_accessibility
                ));
                // The spoken state is the boundary time formatted from seconds; for example, 12500
                // ms becomes formatRangeTimeInput(12.5).
                String stateDescription = DropdownGroupKt.formatRangeTimeInput(value / 1000.0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    info.setStateDescription(stateDescription);
                } else {
                    // Before API 30 the text goes under the AndroidX compat extras key, where
                    // compat-aware services read the state description.
                    info.getExtras().putCharSequence(
                        "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                        stateDescription
                    );
                }
                info.setEnabled(enabled);
                // Range and current value are in seconds, and the current value is clamped into
                // the limits so it never lies outside min and max.
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                    limits.getFirst() / 1000f,
                    limits.getLast() / 1000f,
                    RangesKt.coerceIn(value, limits) / 1000f
                ));
                // A scroll action is offered only when the boundary is not already at that end of
                // the range.
                if (enabled) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
                    if (value < limits.getLast()) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if (value > limits.getFirst()) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                LibraryPlayerUiState current = state;
                // All custom actions need trim mode and enabled input; otherwise the action falls
                // through to the default handling.
                if (current != null && current.getTrimMode() && current.getBoundaryInputEnabled()) {
                    int duration = current.getDurationMillis();
                    IntRange limits = InlineTrimBoundaryActionKt.inlineTrimBoundaryLimits(duration, target);
                    Float progress;
                    // The progress float is in seconds, matching the range info, and goes with the
                    // duration and target to inlineTrimBoundaryProgressMillis; a null result
                    // rejects the action.
                    if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
                        && args != null
                        && args.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
                        progress = args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
                    } else {
                        progress = null;
                    }
                    if (progress != null) {
                        Number millis = InlineTrimBoundaryActionKt.inlineTrimBoundaryProgressMillis(progress, duration, target);
                        if (millis == null) {
                            return false;
                        }
                        LibraryPlayerActions currentActions = actions;
                        Boolean handled = currentActions != null
                            ? (Boolean) currentActions.editBoundary.invoke(target, millis.doubleValue())
                            : null;
                        return handled != null && handled;
                    }
                    if (limits != null && (
                        action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                            || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    )) {
                        int value = target == InlineFineSeekTarget.TRIM_START
                            ? current.getTrimStartMillis()
                            : current.getTrimEndMillis();
                        // The clamped current value in seconds, the same unit as the range info.
                        float ratio = RangesKt.coerceIn(value, limits) / 1000f;
                        float totalSeconds = limits.getLast() / 1000f - limits.getFirst() / 1000f;
                        // Each scroll step moves the boundary by a twentieth of the allowed range.
                        float step = totalSeconds / 20f;
                        // For example, limits of 0..60000 ms give 60 s and a step of 3 s, so from
                        // 12000 ms forward yields 15.0 and backward yields 9.0.
                        float next = ratio + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? step : -step);
                        Number millis = InlineTrimBoundaryActionKt.inlineTrimBoundaryProgressMillis(next, duration, target);
                        if (millis == null) {
                            return false;
                        }
                        LibraryPlayerActions currentActions = actions;
                        Boolean handled = currentActions != null
                            ? (Boolean) currentActions.editBoundary.invoke(target, millis.doubleValue())
                            : null;
                        return handled != null && handled;
                    }
                }
                // Anything not handled above, including unsupported actions, goes to the default
                // delegate.
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    public final void bind(LibraryPlayerUiState state, LibraryPlayerActions actions) {
        this.state = state;
        this.actions = actions;
        // Keeps the label out of focus traversal whenever no edit would be possible.
        boolean focusable = state.getTrimMode() && state.getBoundaryInputEnabled()
            && InlineTrimBoundaryActionKt.inlineTrimBoundaryLimits(state.getDurationMillis(), target) != null;
        label.setFocusable(focusable);
    }
}
