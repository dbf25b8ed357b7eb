/*
 * Passes a root view group's window insets to one callback, both for plain inset changes and frame
 * by frame during inset animations. The constructor registers this object as the root's insets
 * listener, animation callback and attach listener, and close removes all three. During an
 * animation the latest insets are kept in saved and delivered when the animation ends, or, on API
 * 30, by a posted run if the animation never starts. The prepared and running flags track where
 * the root is in that sequence.
 */
package garravan.ui.components;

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
    public boolean closed;
    public final Function1 changed;
    public boolean prepared;
    public final ViewGroup root;
    public boolean running;
    public WindowInsetsCompat saved;

    public NativeWindowInsetsBinding(ViewGroup viewGroup, Function1 function1) {
        // Dispatch mode 0 is DISPATCH_MODE_STOP, so the inset animation is not passed on to the
        // root's children.
        super(0);
        this.root = viewGroup;
        this.changed = function1;
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, this);
        ViewCompat.setWindowInsetsAnimationCallback(viewGroup, this);
        viewGroup.addOnAttachStateChangeListener(this);
        // A root that is already attached won't get the attach callback, so insets are requested
        // here instead.
        if (viewGroup.isAttachedToWindow()) {
            viewGroup.requestApplyInsets();
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Repeated calls do nothing; the first call also cancels any pending posted run.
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
            // Between onPrepare and onStart the insets are only stored, because the animation will
            // report them.
            if (this.prepared) {
                // On API 30 the animation may never start, so deliver the insets on the next frame.
                if (Build.VERSION.SDK_INT == 30) {
                    view.post(this);
                }
            } else if (!this.running) {
                this.changed.invoke(windowInsetsCompat);
            }
        }
        // Consuming the insets keeps them from reaching the root's children.
        return WindowInsetsCompat.CONSUMED;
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
            this.changed.invoke(windowInsetsCompat);
        }
        return WindowInsetsCompat.CONSUMED;
    }

    @Override // androidx.core.view.WindowInsetsAnimationCompat.Callback
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat windowInsetsAnimationCompat, WindowInsetsAnimationCompat.BoundsCompat savedStateRegistry) {
        // Clearing prepared turns a pending posted run into a no-op, because the animation has now
        // started.
        this.prepared = false;
        return savedStateRegistry;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        view.getClass();
        // Re-attaching asks the framework to apply insets again, so the callback sees current
        // values.
        view.requestApplyInsets();
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        view.getClass();
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Acts only when an animation was prepared but never started; it then ends that pending
        // state and delivers the saved insets.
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
