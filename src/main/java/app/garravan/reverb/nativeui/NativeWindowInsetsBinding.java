/*
 * Forwards a view group's window insets to the changed callback, both from ordinary inset dispatch
 * and frame by frame during inset animations. It returns CONSUMED, so the group's children see the
 * insets as consumed. While an animation is pending or running, insets from ordinary dispatch are
 * only stored in saved. They are delivered once at onEnd, or from run() on API 30 if the animation
 * never reaches onStart. close() undoes every registration the constructor made and stops all
 * further deliveries.
 */
package app.garravan.reverb.nativeui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class NativeWindowInsetsBinding extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener, View.OnAttachStateChangeListener, Runnable, AutoCloseable {
    /**
     * Set once by close(); every delivering path checks it first.
     */
    public boolean closed;
    public final Function1 changed;
    /**
     * Latest insets from ordinary dispatch waiting for delivery; cleared after delivery or on
     * close.
     */
    public WindowInsetsCompat saved;
    public final ViewGroup root;
    /**
     * True from onPrepare until onStart, run() or onEnd.
     */
    public boolean prepared;
    /**
     * True from onPrepare until onEnd or run(); ordinary insets are held back for the whole
     * animation.
     */
    public boolean running;

    public NativeWindowInsetsBinding(ViewGroup viewGroup, Function1 changed) {
        // Dispatch mode 0 is DISPATCH_MODE_STOP, so the animation callbacks are not passed on to
        // descendants.
        super(0);
        this.root = viewGroup;
        this.changed = changed;
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, this);
        ViewCompat.setWindowInsetsAnimationCallback(viewGroup, this);
        viewGroup.addOnAttachStateChangeListener(this);
        // An already attached group requests insets here, because the attach listener only reacts
        // to later attachments.
        if (viewGroup.isAttachedToWindow()) {
            viewGroup.requestApplyInsets();
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        ViewGroup viewGroup = this.root;
        viewGroup.removeCallbacks(this);
        viewGroup.removeOnAttachStateChangeListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, null);
        ViewCompat.setWindowInsetsAnimationCallback(viewGroup, null);
        this.saved = null;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        view.getClass();
        if (!this.closed) {
            this.saved = windowInsetsCompat;
            if (this.prepared) {
                // On API 30 the saved insets are delivered from run() unless the animation callbacks do it first.
                if (Build.VERSION.SDK_INT == 30) {
                    view.post(this);
                }
            } else if (!this.running) {
                this.changed.invoke(windowInsetsCompat);
            }
        }
        WindowInsetsCompat windowInsetsCompat2 = WindowInsetsCompat.CONSUMED;
        windowInsetsCompat2.getClass();
        return windowInsetsCompat2;
    }

    @Override // androidx.core.view.WindowInsetsAnimationCompat.Callback
    public final void onEnd(WindowInsetsAnimationCompat windowInsetsAnimationCompat) {
        this.prepared = false;
        this.running = false;
        WindowInsetsCompat windowInsetsCompat = this.saved;
        // The insets stored during the animation, including a zero-length one, are delivered here
        // as the final values.
        if (!this.closed && windowInsetsCompat != null) {
            this.changed.invoke(windowInsetsCompat);
        }
        this.saved = null;
    }

    @Override // androidx.core.view.WindowInsetsAnimationCompat.Callback
    public final void onPrepare(WindowInsetsAnimationCompat windowInsetsAnimationCompat) {
        this.prepared = true;
        this.running = true;
    }

    @Override // androidx.core.view.WindowInsetsAnimationCompat.Callback
    public final WindowInsetsCompat onProgress(WindowInsetsCompat windowInsetsCompat, List list) {
        windowInsetsCompat.getClass();
        list.getClass();
        if (!this.closed) {
            // Each animation frame's insets go straight to the callback, and saved is left
            // untouched.
            this.changed.invoke(windowInsetsCompat);
        }
        WindowInsetsCompat windowInsetsCompat2 = WindowInsetsCompat.CONSUMED;
        windowInsetsCompat2.getClass();
        return windowInsetsCompat2;
    }

    @Override // androidx.core.view.WindowInsetsAnimationCompat.Callback
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat windowInsetsAnimationCompat, WindowInsetsAnimationCompat.BoundsCompat bounds) {
        // Clearing prepared makes any run() posted earlier a no-op, which leaves delivery to
        // onEnd.
        this.prepared = false;
        return bounds;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        view.getClass();
        // Every attach triggers a fresh insets pass, so the callback receives current values.
        view.requestApplyInsets();
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        view.getClass();
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Acts only if the animation never reached onStart; it then ends the pending state itself.
        if (this.closed || !this.prepared) {
            return;
        }
        this.prepared = false;
        this.running = false;
        WindowInsetsCompat windowInsetsCompat = this.saved;
        if (windowInsetsCompat != null) {
            this.changed.invoke(windowInsetsCompat);
        }
        this.saved = null;
    }
}
