/*
 * Span attached to a text buffer that forwards edits to its owning ComponentLineHeightState. Text
 * edits mark the owner dirty directly, while span additions, changes and removals go through
 * metricSpanChanged, which decides whether they affect line height.
 */
package garravan.ui.components;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;

/**
 * As a NoCopySpan it is not carried over when the text is copied into another Spannable, so a copy
 * never reports to this owner.
 */
public final class ChangeMarker implements TextWatcher, SpanWatcher, NoCopySpan, ComponentLineHeightMetadata {
    public final ComponentLineHeightState owner;

    public ChangeMarker(final ComponentLineHeightState owner) {
        super();
        this.owner = owner;
    }

    public final ComponentLineHeightState getOwner() {
        return this.owner;
    }

    public final void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        if (this.owner.active) {
            final Spannable buffer = this.owner.bufferRef != null ? (Spannable) this.owner.bufferRef.get() : null;
            // Identity check: edits in any other buffer are ignored, and so are all edits once the
            // weak reference has been cleared.
            if (buffer == text) {
                this.owner.markDirty();
            }
        }
    }

    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    public final void afterTextChanged(final Editable s) {
    }

    public final void onSpanAdded(final Spannable text, final Object what, final int start, final int end) {
        this.owner.metricSpanChanged(text, what);
    }

    public final void onSpanChanged(final Spannable text, final Object what, final int ostart, final int oend, final int nstart, final int nend) {
        this.owner.metricSpanChanged(text, what);
    }

    public final void onSpanRemoved(final Spannable text, final Object what, final int start, final int end) {
        this.owner.metricSpanChanged(text, what);
    }
}
