package app.garravan.reverb.nativeui;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Per-window tracker that turns selection changes on plain text into accessibility events and
 * reports a traversal requested earlier.
 */
public final class PlainTextAccessibilityWindowScope {
    public PlainTextAccessibilityWindowScope$PendingTraversal pending;
    public Object previousTraversedIdentity;
    public final ViewGroup root;
    public int cursor;
    public final AccessibilityManager manager;

    public PlainTextAccessibilityWindowScope(ViewGroup root) {
        this.root = root;
        // -1 means no known collapsed cursor, so the first collapsed selection is never skipped.
        cursor = -1;
        manager = root.getContext().getSystemService(AccessibilityManager.class);
    }

    /**
     * Returns false only when a collapsed selection lands on the cursor already reported, so
     * repeated updates send no duplicate event.
     */
    public final boolean setSelection$app(PlainTextAccessibility accessibility, String text, int start, int end) {
        View source = accessibility.view;
        if (start == end && end == cursor) {
            return false;
        }
        // Only a collapsed selection inside the text is kept as the cursor; a range or
        // out-of-bounds index resets it to -1.
        cursor = start >= 0 && start == end && end <= text.length() ? start : -1;
        if (manager != null && manager.isEnabled() && source.isAttachedToWindow()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
            event.setEnabled(true);
            event.setClassName(View.class.getName());
            event.setPackageName(root.getContext().getPackageName());
            event.setSource(source);
            // Indices and item count are set only for non-empty text; empty text still gets the
            // event, but without positions.
            if (!text.isEmpty()) {
                event.setFromIndex(cursor);
                event.setToIndex(cursor);
                event.setItemCount(text.length());
            }
            event.getText().add(text);
            ViewParent parent = source.getParent();
            // A detached parent cannot forward the event, so it is silently dropped.
            if (parent != null) {
                parent.requestSendAccessibilityEvent(source, event);
            }
        }
        PlainTextAccessibilityWindowScope$PendingTraversal pendingTraversal = pending;
        // A traversal is matched to this text by identity reference, not equals; a pending
        // traversal for other text is left for that text.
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
            // Cleared even when too old or accessibility is off, so a stale traversal is never
            // reported later.
            pending = null;
        }
        return true;
    }
}
