/*
 * Mutable holder for two int fields, an optional OnCheckedChangeListener and the userChanged
 * callback, which is fixed at construction.
 */
package garravan.ui.components;

import android.widget.CompoundButton;

public final class CheckedEvents {
    public int interaction;
    public int binding;
    public CompoundButton.OnCheckedChangeListener listener;
    public final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> userChanged;

    public CheckedEvents(final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> userChanged) {
        super();
        this.userChanged = userChanged;
    }

}
