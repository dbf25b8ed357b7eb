/*
 * Serves one of two roles, chosen by the constructor. With a scroll state and a nested host,
 * dispatch() applies scroll deltas and lets the host act before and after. With a view supplier
 * and a settings view, it answers the click environment's touch queries. Both fields are typed
 * Object and cast inside each method, so only the methods matching the constructor used avoid a
 * ClassCastException.
 */
package app.garravan.reverb.nativeui;

import android.view.MotionEvent;
import android.view.View;


import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import garravan.ui.interaction.view.NativeClickEnvironment;
import garravan.ui.scroll.NativeVerticalScrollSource;

public final class NativeVerticalScrollEngine implements NativeClickEnvironment {
    public final Object host;
    public final Object state;

    public NativeVerticalScrollEngine(NativeVerticalScrollState state, NativeVerticalNestedHost host) {
        state.getClass();
        this.state = state;
        this.host = host;
    }

    public NativeVerticalScrollEngine(Function0 state, SettingsStorageActionView host) {
        this.state = state;
        this.host = host;
    }

    @Override // NativeClickEnvironment
    public final boolean admitDown(MotionEvent motionEvent) {
        SettingsStorageActionView settingsStorageActionView = (SettingsStorageActionView) this.host;
        View view = settingsStorageActionView.content;
        // A pointer is admitted only if the group geometry, built from the content view's current
        // size, text density and radius, accepts it; tool type 1 is a finger.
        return ReverbGroupLayoutKt.reverbGroupGeometry(view.getWidth(), view.getHeight(), settingsStorageActionView.environment.getTextDensity().density, settingsStorageActionView.radius).acceptsPointer(motionEvent.getX(), motionEvent.getY(), motionEvent.getToolType(0) == 1, getMinimumTouchWidthPx());
    }

    public final float dispatch(float delta, NativeVerticalScrollSource source) {
        NativeVerticalScrollState scrollState = (NativeVerticalScrollState) this.state;
        int previousValue = scrollState.getValue();
        NativeVerticalNestedHost nestedHost = (NativeVerticalNestedHost) this.host;
        // The nested host sees the delta first, and only what it leaves is applied here.
        float preScroll = nestedHost.preScroll(delta, source);
        float available = delta - preScroll;
        // The sign is flipped, so a negative delta raises the scroll value.
        float scrollDelta = -available;
        if (!Float.isNaN(scrollDelta)) {
            // Example: value 98, max 100, delta -5, nothing pre-scrolled. The target 103 clamps to
            // 100, scrollDelta becomes 2, and postScroll receives -2 consumed with -3 left.
            float target = scrollState.getValue() + scrollDelta + scrollState.getAccumulator$app();
            float maxValue = scrollState.getMaxValue$app();
            float coerceIn = RangesKt.coerceIn(target, 0.0f, maxValue);
            boolean inRange = target == coerceIn;
            float applied = coerceIn - scrollState.getValue();
            // Only whole units move the value, so an applied 5.3 moves it by 5.
            int round = Math.round(applied);
            scrollState.setValue(scrollState.getValue() + round);
            // The fractional part is carried over to the next dispatch.
            scrollState.setAccumulator$app(applied - round);
            if (round != 0) {
                for (Function0 observer : scrollState.getPositionObservers$app()) {
                    observer.invoke();
                }
            }
            // In range, the full requested amount counts as consumed, even when rounding moved
            // less.
            if (!inRange) {
                scrollDelta = applied;
            }
        } else {
            scrollDelta = 0.0f;
        }
        float consumed = -scrollDelta;
        return preScroll + consumed + nestedHost.postScroll(consumed, available - consumed, source);
    }

    @Override // NativeClickEnvironment
    public final float getMinimumTouchHeightPx() {
        return getMinimumTouchWidthPx();
    }

    @Override // NativeClickEnvironment
    public final float getMinimumTouchWidthPx() {
        // 48 times the density, for example 126 at density 2.625; the minimum height returns the
        // same value.
        return ((SettingsStorageActionView) this.host).environment.getTextDensity().density * 48.0f;
    }

    @Override // NativeClickEnvironment
    public final View getNativeInputRoot() {
        return (View) ((Function0) this.state).invoke();
    }

    @Override // NativeClickEnvironment
    public final boolean interestedParent(MotionEvent motionEvent) {
        return false;
    }

    @Override // NativeClickEnvironment
    public final void longPressOwnershipChanged(boolean owned) {
    }
}
