package app.garravan.reverb;

import android.view.MotionEvent;
import android.view.View;

/**
 * One participant in phased pointer dispatch, tied to a view whose attachment decides whether it
 * is live.
 */
public interface NativeViewPhasePointerNode {
    default void bindMotion(MotionEvent motionEvent, NativePointerCoordinates nativePointerCoordinates, int n) {
    }

    void dispatch(NativeDragPointerEvent nativeDragPointerEvent, NativePointerPass nativePointerPass);

    void cancel();

    View getView();

    default boolean getAttached() {
        return this.getView().isAttachedToWindow();
    }

    /**
     * By default a node does not share events with sibling nodes.
     */
    default boolean getShareWithSiblings() {
        return false;
    }
}
