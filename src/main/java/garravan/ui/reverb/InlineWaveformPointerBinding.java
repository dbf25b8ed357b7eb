/*
 * An immutable value that pairs a pointer key and two flags with the begin, move and finish
 * handlers of a waveform gesture. Equality and hashing cover all six fields, so two bindings match
 * only when every handler and flag matches.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class InlineWaveformPointerBinding {
    public final InlineWaveformPointerKey key;
    public final boolean saving;
    public final Function2<Float, Float, Unit> begin;
    public final Function2<Float, Float, Unit> move;
    public final Function1<Boolean, Unit> finish;
    public final boolean ready;

    public InlineWaveformPointerBinding(InlineWaveformPointerKey key, boolean saving, Function2<Float, Float, Unit> begin, Function2<Float, Float, Unit> move, Function1<Boolean, Unit> finish, boolean ready) {
        this.key = key;
        this.saving = saving;
        this.begin = begin;
        this.move = move;
        this.finish = finish;
        this.ready = ready;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InlineWaveformPointerBinding)) {
            return false;
        }
        InlineWaveformPointerBinding inlineWaveformPointerBinding = (InlineWaveformPointerBinding) other;
        // The key and handlers are compared with equals and the flags by value; every object field
        // must be non-null, because equals and hashCode call methods on them.
        return this.key.equals(inlineWaveformPointerBinding.key) && this.saving == inlineWaveformPointerBinding.saving && this.begin.equals(inlineWaveformPointerBinding.begin) && this.move.equals(inlineWaveformPointerBinding.move) && this.finish.equals(inlineWaveformPointerBinding.finish) && this.ready == inlineWaveformPointerBinding.ready;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with a factor of 31, using the same fields as
        // equals so that equal bindings hash alike.
        return Boolean.hashCode(this.ready) + ((this.finish.hashCode() + ((this.move.hashCode() + ((this.begin.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(this.key.hashCode() * 31, 31, this.saving)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "InlineWaveformPointerBinding(key=" + this.key + ", saving=" + this.saving + ", begin=" + this.begin + ", move=" + this.move + ", finish=" + this.finish + ", ready=" + this.ready + ")";
    }
}
