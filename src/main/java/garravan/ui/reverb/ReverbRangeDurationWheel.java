/*
 * Wraps a NativeDurationWheelView and routes its gestures, keys and accessibility actions to a
 * ReverbRangeDurationActions bundle. Every change passes through commit, which acts only while
 * actionReady holds and then redraws the wheel from the duration the actions report. close
 * detaches all listeners once and ends any interaction through actions.end. After close, alive
 * stays false and no commit goes through.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import app.garravan.reverb.R;

import garravan.ui.components.NativeDurationWheelStyle;
import garravan.ui.components.NativeDurationWheelView;

public final class ReverbRangeDurationWheel implements AutoCloseable {
    public final ReverbRangeDurationActions actions;
    public final NativeDurationWheelView view;
    public boolean alive;
    /**
     * Defaults to false and is not set by the constructor, so actionReady and commit fail until a
     * caller enables it.
     */
    public boolean currentEnabled;
    public double exportLimit;

    public ReverbRangeDurationWheel(final Context context,
                                    final ReverbRangeDurationActions actions,
                                    final NativeDurationWheelStyle style) {
        super();
        this.actions = actions;
        this.view = new NativeDurationWheelView(context, style);
        this.alive = true;
        String label = context.getString(R.string.range_export_duration);
        this.view.setAccessibilityLabel(label);
        this.view.setOnInteractionStart(actions.begin);
        this.view.setOnDurationChanged(new ReverbSheetButtonLambda3(this, (byte) 1));
        final NativeDurationWheelView wheel = this.view;
        wheel.setOnInteractionEnd(actions.end);
        // Key-down on an arrow key steps the duration: up and right forward, down and left back.
        wheel.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? step(true)
                : (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && step(false)));
        wheel.setAccessibilityDelegate(new PlayerBoundaryLambda3(this, (byte) 4));
    }

    public final boolean actionReady() {
        if (alive && currentEnabled) {
            View view = this.view;
            if (view.isEnabled() && view.isAttachedToWindow() && view.isShown() && view.hasWindowFocus()
                    && (Boolean) actions.actionReady.invoke()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void close() {
        if (this.alive) {
            this.alive = false;
            NativeDurationWheelView wheel = this.view;
            wheel.setOnKeyListener(null);
            wheel.setAccessibilityDelegate(null);
            wheel.clearFocus();
            wheel.setOnInteractionStart(null);
            wheel.setOnDurationChanged(null);
            wheel.setOnInteractionEnd(null);
            this.actions.end.invoke();
        }
    }

    /**
     * The view is set to the duration read back from actions, not to seconds, so the wheel shows
     * whatever value the commit callback settled on. A rejected commit leaves the view unchanged
     * and returns false.
     */
    public final boolean commit(double seconds) {
        if (actionReady()) {
            ReverbRangeDurationActions actions = this.actions;
            if ((Boolean) actions.commit.invoke(seconds, exportLimit)) {
                double current = ((Number) actions.durationSeconds.invoke()).doubleValue();
                view.setDurationSeconds(current);
                return true;
            }
        }
        return false;
    }

    public final boolean step(boolean forward) {
        // Moves by whole seconds from the reported duration: at 12.0, forward commits 13.0 and
        // backward commits 11.0.
        return commit(((Number) actions.durationSeconds.invoke()).doubleValue() + (forward ? 1.0 : -1.0));
    }
}
