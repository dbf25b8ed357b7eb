/*
 * Tracks whether line-height layout for one text buffer is stale, using a dirty flag plus a
 * revision counter that rises on every relevant change. Its ChangeMarker, attached to the buffer,
 * reports text and span edits, and only edits to the buffer held in bufferRef count.
 * checkBufferOwnership guards against two active states sharing one buffer.
 */
package garravan.ui.components;

import android.text.Spannable;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import garravan.ui.text.style.LineHeightStyle;

public final class ComponentLineHeightState {
    public OwnedLineHeightSpan ownedSpan;
    public float heightPx;
    public LineHeightStyle style;
    public boolean active;
    public boolean dirty;
    public boolean refreshing;
    public long revision;
    public final ChangeMarker marker;
    public WeakReference<android.text.Spannable> bufferRef;

    public ComponentLineHeightState() {
        super();
        this.style = LineHeightStyle.Default;
        this.active = true;
        // Starts dirty, so the state reads as stale before any change arrives.
        this.dirty = true;
        this.marker = new ChangeMarker(this);
    }

    public final void markDirty() {
        this.dirty = true;
        ++this.revision;
    }

    public final void metricSpanChanged(final Spannable spannable, final Object span) {
        if (this.active) {
            final Spannable buffer;
            // Only metric-affecting, line-height or owner-tagged spans count, and the state's own
            // span and marker are skipped so that its own updates never dirty it.
            if (this.bufferRef != null && (buffer = (Spannable) this.bufferRef.get()) != null && buffer == spannable && span != this.ownedSpan && span != this.marker && (span instanceof MetricAffectingSpan || span instanceof LineHeightSpan || span instanceof ComponentLineHeightMetadata)) {
                this.markDirty();
            }
        }

    }

    public final ArrayList<Object> checkBufferOwnership(final Spannable spannable) {
        final Object[] spans = spannable.getSpans(0, spannable.length(), ComponentLineHeightMetadata.class);
        spans.getClass();
        final ArrayList<Object> foreigners = new ArrayList<>();
        for (final Object span : spans) {
            if (((ComponentLineHeightMetadata) span).getOwner() != this) {
                foreigners.add(span);
            }
        }

        // A buffer may only be attached to one active owner at a time.
        for (final Object element : foreigners) {
            // Foreign spans whose owner is inactive or attached to another buffer are stale; they
            // are returned to the caller rather than rejected, and null rather than an empty list
            // signals a conflict.
            final ComponentLineHeightState owner = ((ComponentLineHeightMetadata) element).getOwner();
            if (owner.active && (owner.bufferRef != null ? (Spannable) owner.bufferRef.get() : null) == spannable) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Native component line height requires one owner per mutable text buffer");
                return null;
            }
        }

        return foreigners;
    }
}
