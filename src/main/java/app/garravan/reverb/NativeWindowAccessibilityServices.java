/*
 * Holds a cached list of enabled accessibility services and clears it to null whenever the system
 * reports an accessibility or touch-exploration change. The AccessibilityManager listeners are
 * registered only while the root view is attached: attach registers them and detach removes them,
 * and the listening flag stops either step from running twice. close detaches for good and drops
 * the cache.
 */
package app.garravan.reverb;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public final class NativeWindowAccessibilityServices implements View.OnAttachStateChangeListener, AccessibilityManager.AccessibilityStateChangeListener, AccessibilityManager.TouchExplorationStateChangeListener, AutoCloseable {

    public final AccessibilityManager manager;

    public final ViewGroup root;

    public boolean listening;

    public boolean closed;

    /**
     * Null means not known; every state change resets it.
     */
    public List<AccessibilityServiceInfo> enabledServices;

    public NativeWindowAccessibilityServices(ViewGroup root) {
        this.root = root;
        // The string is Context.ACCESSIBILITY_SERVICE.
        Object object = root.getContext().getSystemService("accessibility");
        this.manager = (AccessibilityManager)object;
        this.root.addOnAttachStateChangeListener((View.OnAttachStateChangeListener)this);
        // The listener hears only later attaches, so a root that is already attached is set up
        // directly.
        if (!this.root.isAttachedToWindow()) return;
        this.onViewAttachedToWindow((View)this.root);
    }

    public final void close() {
        NativeWindowAccessibilityServices this_ = this;
        if (this_.closed) return;
        this_.closed = true;
        this_.root.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener)this_);
        this_.onViewDetachedFromWindow((View)this_.root);
        this_.enabledServices = null;
    }

    public void onViewAttachedToWindow(View v) {
        NativeWindowAccessibilityServices this_ = this;
        // After close, reattaching the root registers nothing.
        if (this_.closed) return;
        if (this_.listening) return;
        // A list kept from before a detach may miss changes made while no listener was registered,
        // so it is dropped here when accessibility is on.
        if (this_.manager.isEnabled()) {
            this_.enabledServices = null;
        }
        this_.manager.addAccessibilityStateChangeListener((AccessibilityManager.AccessibilityStateChangeListener)this_);
        this_.manager.addTouchExplorationStateChangeListener((AccessibilityManager.TouchExplorationStateChangeListener)this_);
        this_.listening = true;
    }

    public void onViewDetachedFromWindow(View v) {
        NativeWindowAccessibilityServices this_ = this;
        if (!this_.listening) {
            return;
        }
        this_.manager.removeAccessibilityStateChangeListener((AccessibilityManager.AccessibilityStateChangeListener)this_);
        this_.manager.removeTouchExplorationStateChangeListener((AccessibilityManager.TouchExplorationStateChangeListener)this_);
        this_.listening = false;
    }

    public void onAccessibilityStateChanged(boolean enabled) {
        this.enabledServices = null;
    }

    public void onTouchExplorationStateChanged(boolean enabled) {
        this.enabledServices = null;
    }
}
