/*
 * Tracks the accessibility cursor within plain text for one root view. When the cursor moves,
 * setSelection sends a selection event through the source view's parent, then reports
 * and clears a pending traversal for the same node. Events go out only while the
 * AccessibilityManager exists and is enabled and the view is attached.
 */
package garravan.ui.text.view;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import app.garravan.reverb.RenameUiCallbackGate;

public final class PlainTextAccessibilityWindowScope {
    public final View root;
    public Object previousTraversedIdentity;
    public final AccessibilityManager manager;
    public int cursor;
    public PendingTraversal pending;

    public PlainTextAccessibilityWindowScope(View root) {
        super();
        this.root = root;
        // -1 means no cursor; it is also the value stored for any selection that is not a
        // collapsed range inside the text.
        this.cursor = -1;
        this.manager = root.getContext().getSystemService(AccessibilityManager.class);
    }

    public final boolean setSelection(RenameUiCallbackGate node, String text, int start, int end) {
        return setSelection((View)node.onRenamed, node.isVisibleCallback, text, start, end);
    }

    // The same for a text node given by its view and identity (nativeui's PlainTextAccessibility).
    public final boolean setSelection(View view, Object identity, String text, int start, int end) {
        // A collapsed selection at the current cursor changes nothing: no event is sent and a
        // pending traversal stays queued. Otherwise, for text of length 5, selection 3..3 stores
        // 3, while 2..4 or 6..6 stores -1.
        if(start == end && end == this.cursor) {
            return false;
        }

        // Only a collapsed selection inside the text counts as a cursor.
        this.cursor = start < 0 || start != end || end > text.length() ? -1 : start;
        AccessibilityManager manager = this.manager;
        if(manager != null && manager.isEnabled() && view.isAttachedToWindow()) {
            // Text selection changed.
            AccessibilityEvent event = AccessibilityEvent.obtain(8192);
            event.setEnabled(true);
            event.setClassName("android.view.View");
            event.setPackageName(this.root.getContext().getPackageName());
            event.setSource(view);
            // Indices and item count are set only for non-empty text; for empty text the event is
            // sent without them.
            if(text.length() > 0) {
                event.setFromIndex(start != end ? start : this.cursor);
                event.setToIndex(start != end ? end : this.cursor);
                event.setItemCount(text.length());
            }

            event.getText().add(text);
            ViewParent parent = view.getParent();
            // Without a parent the event is dropped, because it is sent only through the parent
            // chain.
            if(parent != null) {
                parent.requestSendAccessibilityEvent(view, event);
            }
        }

        PendingTraversal pending = this.pending;
        // Matches by reference against the node's identity (isVisibleCallback), not by equals.
        if(pending != null && pending.identity == identity) {
            // A traversal requested within the last second is reported once.
            if(SystemClock.uptimeMillis() - pending.time <= 1000 && manager != null && manager.isEnabled() && view.isAttachedToWindow()) {
                AccessibilityEvent traversalEvent = AccessibilityEvent.obtain(131072);
                traversalEvent.setEnabled(true);
                traversalEvent.setClassName("android.view.View");
                traversalEvent.setPackageName(this.root.getContext().getPackageName());
                traversalEvent.setSource(view);
                traversalEvent.setFromIndex(pending.from);
                traversalEvent.setToIndex(pending.to);
                traversalEvent.setAction(pending.action);
                traversalEvent.setMovementGranularity(pending.granularity);
                traversalEvent.getText().add(text);
                ViewParent parent = view.getParent();
                if(parent != null) {
                    parent.requestSendAccessibilityEvent(view, traversalEvent);
                }
            }

            // Cleared after any match, even when the request was too old or could not be sent, so
            // it is never reported twice.
            this.pending = null;
        }

        return true;
    }

    /*
     * Records a requested text traversal: the identity it belongs to, the action, the granularity, the
     * index range and the time it was made. PlainTextAccessibilityWindowScope reports it on the next
     * selection change for the same identity, if the time lies within 1000 ms of
     * SystemClock.uptimeMillis.
     */
    public static final class PendingTraversal {
        public final Object identity;
        public final int action;
        public final int granularity;
        public final int from;
        public final int to;
        public final long time;

        public PendingTraversal(Object identity, int action, int granularity, int from, int to, long time) {
            super();
            // Calling getClass on a null identity throws NullPointerException, so identity is never
            // null and equals and hashCode can use it without checks.
            identity.getClass();
            this.identity = identity;
            this.action = action;
            this.granularity = granularity;
            this.from = from;
            this.to = to;
            this.time = time;
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            }

            if(!(other instanceof PendingTraversal)) {
                return false;
            }

            // Equality uses identity.equals, whereas the window scope matches a pending traversal to a
            // node by reference.
            if(!this.identity.equals(((PendingTraversal)other).identity)) {
                return false;
            }

            if(this.action != ((PendingTraversal)other).action) {
                return false;
            }

            if(this.granularity != ((PendingTraversal)other).granularity) {
                return false;
            }

            if(this.from != ((PendingTraversal)other).from) {
                return false;
            }

            if(this.to != ((PendingTraversal)other).to) {
                return false;
            }

            if(this.time != ((PendingTraversal)other).time) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the five fields with multiplier 31 and adds the time hash last.
            return Long.hashCode(this.time) + (((((this.identity.hashCode() * 0x1F + this.action) * 0x1F + this.granularity) * 0x1F + this.from) * 0x1F + this.to) * 0x1F);
        }

        @Override
        public String toString() {
            return "PendingTraversal(identity=" + this.identity + ", action=" + this.action + ", granularity=" + this.granularity + ", from=" + this.from + ", to=" + this.to + ", time=" + this.time + ')';
        }
    }
}
