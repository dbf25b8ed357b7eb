/*
 * Reports text selection changes for views under one root to accessibility services, and sends a
 * queued text-traversal event when the selection update for the same text identity arrives.
 * setSelection is the single entry point. It skips a repeated collapsed caret, sends a
 * selection-changed event, and then checks pending, which other code sets. If pending belongs to
 * this identity, it sends the traversal event when that is at most one second old, and it clears
 * pending.
 */
package app.garravan.reverb.nativeui;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public final class PlainTextAccessibilityWindowScope {
    /**
     * Matched by reference against the selection owner's identity and cleared once that owner's
     * selection is reported.
     */
    public PendingTraversal pending;
    public Object previousTraversedIdentity;
    public final ViewGroup root;
    /**
     * Last collapsed caret position reported, or -1 when the last selection was a range or out of
     * bounds.
     */
    public int cursor;
    public final AccessibilityManager manager;

    public PlainTextAccessibilityWindowScope(ViewGroup root) {
        this.root = root;
        cursor = -1;
        manager = root.getContext().getSystemService(AccessibilityManager.class);
    }

    public final boolean setSelection(PlainTextAccessibility accessibility, String text, int start, int end) {
        View source = accessibility.view;
        // Suppresses duplicates, so a caret at the same spot reports nothing and returns false.
        // For "hello" with cursor 3, a call with 3,3 returns false, while 1,4 goes on.
        if (start == end && end == cursor) {
            return false;
        }
        // Only an in-range collapsed caret is remembered: start 3 and end 3 on "hello" store 3,
        // while a range 1..4 or a caret at 7 stores -1.
        cursor = start >= 0 && start == end && end <= text.length() ? start : -1;
        if (manager != null && manager.isEnabled() && source.isAttachedToWindow()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
            event.setEnabled(true);
            event.setClassName(View.class.getName());
            event.setPackageName(root.getContext().getPackageName());
            event.setSource(source);
            // Empty text gets no indices or item count; for a caret, both indices use the stored
            // cursor.
            if (!text.isEmpty()) {
                event.setFromIndex(start != end ? start : cursor);
                event.setToIndex(start != end ? end : cursor);
                event.setItemCount(text.length());
            }
            event.getText().add(text);
            // With no parent, the event is not sent.
            ViewParent parent = source.getParent();
            if (parent != null) {
                parent.requestSendAccessibilityEvent(source, event);
            }
        }
        PendingTraversal pendingTraversal = pending;
        if (pendingTraversal != null && pendingTraversal.identity == accessibility.identity) {
            // The traversal is only reported if it was requested within the last second.
            if (SystemClock.uptimeMillis() - pendingTraversal.time <= 1000L
                && manager != null && manager.isEnabled() && source.isAttachedToWindow()) {
                AccessibilityEvent event = AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY);
                event.setEnabled(true);
                event.setClassName(View.class.getName());
                event.setPackageName(root.getContext().getPackageName());
                event.setSource(source);
                event.setFromIndex(pendingTraversal.from);
                event.setToIndex(pendingTraversal.to);
                event.setAction(pendingTraversal.action);
                event.setMovementGranularity(pendingTraversal.granularity);
                event.getText().add(text);
                ViewParent parent = source.getParent();
                if (parent != null) {
                    parent.requestSendAccessibilityEvent(source, event);
                }
            }
            // Cleared whenever the identity matched, even when the event was too old or
            // accessibility was off, so this traversal is never sent later.
            pending = null;
        }
        // True means the selection was processed, whether or not any event could be sent.
        return true;
    }

    /**
     * Queued description of one traversal: action, movement granularity, from and to indices, and
     * the uptime in milliseconds when it was queued, compared against SystemClock.uptimeMillis.
     */
    public static final class PendingTraversal {
        public final Object identity;
        public final int action;
        public final int granularity;
        public final int from;
        public final int to;
        public final long time;

        public PendingTraversal(
            Object identity,
            int action,
            int granularity,
            int from,
            int to,
            long time
        ) {
            this.identity = identity;
            this.action = action;
            this.granularity = granularity;
            this.from = from;
            this.to = to;
            this.time = time;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PendingTraversal)) {
                return false;
            }
            PendingTraversal traversal =
                (PendingTraversal) other;
            return identity.equals(traversal.identity)
                && action == traversal.action
                && granularity == traversal.granularity
                && from == traversal.from
                && to == traversal.to
                && time == traversal.time;
        }

        @Override
        public final int hashCode() {
            int result = identity.hashCode();
            result = result * 31 + Integer.hashCode(action);
            result = result * 31 + Integer.hashCode(granularity);
            result = result * 31 + Integer.hashCode(from);
            result = result * 31 + Integer.hashCode(to);
            return result * 31 + Long.hashCode(time);
        }

        @Override
        public final String toString() {
            return "PendingTraversal(identity=" + identity
                + ", action=" + action
                + ", granularity=" + granularity
                + ", from=" + from
                + ", to=" + to
                + ", time=" + time + ")";
        }
    }
}
