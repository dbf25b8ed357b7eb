/*
 * Pairs an incident history presentation with its load status and, at construction, builds the
 * matching ReverbIncidentHistory from the presentation's days and rows plus the status translated
 * to ReverbIncidentLoadStatus. nativeHistory is derived once and is left out of equality and
 * toString.
 */
package app.garravan.reverb;

import kotlin.NoWhenBranchMatchedException;

import garravan.ui.reverb.ReverbIncidentHistory;
import garravan.ui.reverb.ReverbIncidentLoadStatus;

public final class IncidentHistoryUiState {
    public final IncidentHistoryPresentation history;
    public final IncidentHistoryLoadStatus status;
    public final ReverbIncidentHistory nativeHistory;

    public IncidentHistoryUiState(IncidentHistoryPresentation history, IncidentHistoryLoadStatus status) {
        this.history = history;
        this.status = status;
        ReverbIncidentLoadStatus nativeStatus;
        switch (status) {
            case LOADING:
                nativeStatus = ReverbIncidentLoadStatus.LOADING;
                break;
            case READY:
                nativeStatus = ReverbIncidentLoadStatus.READY;
                break;
            case UNAVAILABLE:
                nativeStatus = ReverbIncidentLoadStatus.UNAVAILABLE;
                break;
            default:
                // Not reached for the three current constants, so a constant added without a case
                // would throw here.
                throw new NoWhenBranchMatchedException();
        }
        nativeHistory = new ReverbIncidentHistory(history.days, nativeStatus, history.rows);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncidentHistoryUiState)) {
            return false;
        }
        IncidentHistoryUiState state = (IncidentHistoryUiState) o;
        // history is compared by reference, not equals, so states wrapping separately built but
        // identical presentations are unequal. This matches hashCode, because
        // IncidentHistoryPresentation does not override hashCode.
        return history == state.history && status == state.status;
    }

    @Override
    public final int hashCode() {
        return history.hashCode() * 31 + status.hashCode();
    }

    @Override
    public final String toString() {
        return "IncidentHistoryUiState(history=" + history + ", status=" + status + ")";
    }
}
