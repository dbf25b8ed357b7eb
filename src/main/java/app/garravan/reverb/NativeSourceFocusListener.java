/*
 * Global focus-change listener whose behaviour is chosen by classId. Id 0 keeps a
 * NativeSourceFocusPolicy's state in step with window focus, and any other id tracks the focused
 * leaf of a ReverbSettingsSectionListView. target is cast according to the id, so the id must
 * match the type of the receiver.
 */
package app.garravan.reverb;

import android.view.View;
import android.view.ViewTreeObserver;

import garravan.ui.reverb.settings.ReverbSettingsSectionListView;

public final class NativeSourceFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final byte classId;
    public final AutoCloseable target;

    public NativeSourceFocusListener(AutoCloseable receiver, byte classId) {
        this.classId = classId;
        this.target = receiver;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalFocusChangeListener
    public final void onGlobalFocusChanged(View oldFocus, View focused) {
        switch (classId) {
            case 0: {
                NativeSourceFocusPolicy policy = (NativeSourceFocusPolicy) this.target;
                NativeSourceFocusState state = policy.getState();
                NativeActivityContentView root = policy.getRoot();
                // While parking, focus landing on root leaves the state untouched.
                if (policy.getParking() && focused == root) {
                    return;
                }
                // Focus that is lost, sits on root, or is outside root clears the state. The
                // exception is root focus while pendingOwnerInvalidation is set, which keeps both
                // fields.
                if (focused == null || focused == root || !policy.belongs(focused)) {
                    if (focused == root && state.pendingOwnerInvalidation) {
                        return;
                    }
                    state.active = null;
                    state.pendingOwnerInvalidation = false;
                    policy.setInvalidationLayoutRequested(false);
                    return;
                }
                // Focus inside root becomes active, and any pending invalidation is dropped.
                state.active = focused;
                state.pendingOwnerInvalidation = false;
                policy.setInvalidationLayoutRequested(false);
                return;
            }
            default: {
                ReverbSettingsSectionListView listView = (ReverbSettingsSectionListView) this.target;
                // A change of leaf, including a change to null, clears cancelledFocusReveal.
                // Repeated callbacks for the same leaf leave it alone.
                View leaf = listView.list.findFocus();
                if (listView.lastFocusedLeaf != leaf) {
                    listView.lastFocusedLeaf = leaf;
                    listView.cancelledFocusReveal = null;
                }
                return;
            }
        }
    }
}
