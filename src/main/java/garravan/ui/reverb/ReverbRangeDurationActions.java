/*
 * Bundles the seven callbacks a range duration control uses: the start, change and end of an
 * interaction, a readiness check, the current duration, the maximum and the commit.
 * ReverbRangeDurationWheel hands begin and end to its view and calls end on close. It also reads
 * actionReady and durationSeconds and submits values through commit.
 */
package garravan.ui.reverb;

import garravan.ui.common.DropdownGroupLambda0;
import garravan.ui.components.NativePopupMenu$1;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ReverbRangeDurationActions {
    public final Function0<Unit> begin;
    public final NativePopupMenu$1 change;
    public final Function0<Unit> end;
    public final DropdownGroupLambda0 actionReady;
    /**
     * Read by the wheel after a successful commit to resync the value it displays, and used as the
     * base for each one-second step.
     */
    public final Function0<Double> durationSeconds;
    public final NativePopupMenu$1 maximumSeconds;
    public final Function2<Double, Double, Boolean> commit;

    public ReverbRangeDurationActions(final Function0<Unit> begin,
                                      final NativePopupMenu$1 change,
                                      final Function0<Unit> end,
                                      final DropdownGroupLambda0 actionReady,
                                      final Function0<Double> durationSeconds,
                                      final NativePopupMenu$1 maximumSeconds,
                                      final Function2<Double, Double, Boolean> commit) {

        super();
        this.begin = begin;
        this.change = change;
        this.end = end;
        this.actionReady = actionReady;
        this.durationSeconds = durationSeconds;
        this.maximumSeconds = maximumSeconds;
        this.commit = commit;
    }

    /**
     * begin, change, end and maximumSeconds are compared with equals, while actionReady,
     * durationSeconds and commit are compared by reference. Two bundles built from separate but
     * equivalent instances of those last three are therefore unequal.
     */
    @Override
    public final boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof ReverbRangeDurationActions) {
                ReverbRangeDurationActions actions = (ReverbRangeDurationActions)other;
                if (this.begin.equals(actions.begin) && this.change.equals(actions.change) && this.end.equals(actions.end) && this.actionReady == actions.actionReady && this.durationSeconds == actions.durationSeconds && this.maximumSeconds.equals(actions.maximumSeconds) && this.commit == actions.commit) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // A fold over all seven fields in declaration order with multiplier 31. Every field is
        // dereferenced, so a bundle built with a null callback throws NullPointerException here.
        int hash = ((((this.begin.hashCode() * 31 + this.change.hashCode()) * 31
                + this.end.hashCode()) * 31
                + this.actionReady.hashCode()) * 31
                + this.durationSeconds.hashCode()) * 31
                + this.maximumSeconds.hashCode();
        return hash * 31 + this.commit.hashCode();
    }

    @Override
    public final String toString() {
        return "ReverbRangeDurationActions(begin=" + begin + ", change=" + change + ", end=" + end + ", actionReady="
                + actionReady + ", durationSeconds=" + durationSeconds + ", maximumSeconds=" + maximumSeconds
                + ", commit=" + commit + ")";
    }
}
