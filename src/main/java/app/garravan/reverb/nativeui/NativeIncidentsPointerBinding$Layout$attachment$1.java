/*
 * Retires a Layout when its target view detaches from the window, and drops the Layout from the
 * binding's map if the entry is still its own; attaching needs no action.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import java.util.IdentityHashMap;

public final class NativeIncidentsPointerBinding$Layout$attachment$1 implements View.OnAttachStateChangeListener {
    public final NativeIncidentsPointerBinding binding;
    public final NativeIncidentsPointerBinding$Layout layout;

    public NativeIncidentsPointerBinding$Layout$attachment$1(NativeIncidentsPointerBinding $binding, NativeIncidentsPointerBinding$Layout $layout) {
        this.binding = $binding;
        this.layout = $layout;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        view.getClass();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        IdentityHashMap layouts;
        view.getClass();
        layouts = this.binding.layouts;
        NativeIncidentsPointerBinding$Layout layout = this.layout;
        // The entry is removed only if it still points to this layout, so a newer Layout cached
        // for the same view is kept.
        if (layouts.get(layout.target) == layout) {
            layouts.remove(layout.target);
        }
        this.layout.retire();
    }
}
