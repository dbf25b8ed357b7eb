/*
 * Tracks the accessibility state for a view tree's window. While the root is attached, it listens
 * to the AccessibilityManager for accessibility and touch-exploration changes, and every such
 * change clears enabledServices. The constructor registers the attach listener and runs the attach
 * step at once if the root is already attached. Detach unregisters from the manager, and close
 * does so permanently. The listening flag allows only one manager registration at a time, and
 * closed makes a repeated close and any later attach do nothing.
 */
package garravan.ui.scroll;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public final class NativeWindowAccessibilityServices implements View.OnAttachStateChangeListener, AccessibilityManager.AccessibilityStateChangeListener, AccessibilityManager.TouchExplorationStateChangeListener, AutoCloseable {
    public final AccessibilityManager manager;
    public final ViewGroup root;
    public boolean closed;
    public boolean listening;
    public List enabledServices;

    public NativeWindowAccessibilityServices(ViewGroup root) {
        this.root = root;
        Object systemService = root.getContext().getSystemService("accessibility");
        this.manager = (AccessibilityManager) systemService;
        root.addOnAttachStateChangeListener(this);
        if (root.isAttachedToWindow()) {
            onViewAttachedToWindow(root);
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        ViewGroup viewGroup = this.root;
        viewGroup.removeOnAttachStateChangeListener(this);
        // Detach is run directly because close may happen while the root is still attached and
        // registered with the manager.
        onViewDetachedFromWindow(viewGroup);
        this.enabledServices = null;
    }

    @Override // android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener
    public final void onAccessibilityStateChanged(boolean enabled) {
        this.enabledServices = null;
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean enabled) {
        this.enabledServices = null;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        if (this.closed || this.listening) {
            return;
        }
        AccessibilityManager accessibilityManager = this.manager;
        // enabledServices is cleared only when accessibility is on at attach time; when it is off,
        // a list stored before the earlier detach stays until a state change arrives, since no
        // changes are heard while detached.
        if (accessibilityManager.isEnabled()) {
            this.enabledServices = null;
        }
        accessibilityManager.addAccessibilityStateChangeListener(this);
        accessibilityManager.addTouchExplorationStateChangeListener(this);
        this.listening = true;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        if (this.listening) {
            AccessibilityManager accessibilityManager = this.manager;
            accessibilityManager.removeAccessibilityStateChangeListener(this);
            accessibilityManager.removeTouchExplorationStateChangeListener(this);
            this.listening = false;
        }
    }
}
