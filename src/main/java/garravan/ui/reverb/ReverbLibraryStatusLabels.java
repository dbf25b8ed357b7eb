/*
 * Immutable pair of label suppliers (each invoked for its String), one for failure and one for retry, compared by reference
 * and hashed with each label's own hashCode.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function0;

public final class ReverbLibraryStatusLabels {

    public final Function0 failure;
    public final Function0 retry;

    public ReverbLibraryStatusLabels(Function0 failure, Function0 retry) {
        this.failure = failure;
        this.retry = retry;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReverbLibraryStatusLabels)) return false;
        ReverbLibraryStatusLabels that = (ReverbLibraryStatusLabels) other;
        // Labels are compared by reference, so only the same instances make two pairs equal;
        // identical instances also hash alike, keeping hashCode consistent.
        if (this.failure != that.failure) return false;
        if (this.retry != that.retry) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Throws a NullPointerException if either label is null, since the constructor accepts
        // nulls without checking.
        int result = failure.hashCode();
        return 31 * result + retry.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("ReverbLibraryStatusLabels(")
                .append("failure=").append(failure)
                .append(", retry=").append(retry)
                .append(")")
                .toString();
    }

}
