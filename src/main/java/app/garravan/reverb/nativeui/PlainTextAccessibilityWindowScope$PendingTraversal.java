package app.garravan.reverb.nativeui;

/**
 * Movement-granularity traversal waiting for the selection change it caused; time is an
 * uptimeMillis value compared against the one-second window.
 */
public final class PlainTextAccessibilityWindowScope$PendingTraversal {
    public final Object identity;
    public final int action;
    public final int granularity;
    public final int from;
    public final int to;
    public final long time;

    public PlainTextAccessibilityWindowScope$PendingTraversal(
        Object identity,
        int action,
        int granularity,
        int from,
        int to,
        long time
    ) {
        this.identity = identity;
        this.action = action;
        this.granularity = granularity;
        this.from = from;
        this.to = to;
        this.time = time;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlainTextAccessibilityWindowScope$PendingTraversal)) {
            return false;
        }
        PlainTextAccessibilityWindowScope$PendingTraversal traversal =
            (PlainTextAccessibilityWindowScope$PendingTraversal) other;
        // identity must be non-null here and in hashCode, or these throw.
        return identity.equals(traversal.identity)
            && action == traversal.action
            && granularity == traversal.granularity
            && from == traversal.from
            && to == traversal.to
            && time == traversal.time;
    }

    @Override
    public final int hashCode() {
        int result = identity.hashCode();
        result = result * 31 + Integer.hashCode(action);
        result = result * 31 + Integer.hashCode(granularity);
        result = result * 31 + Integer.hashCode(from);
        result = result * 31 + Integer.hashCode(to);
        return result * 31 + Long.hashCode(time);
    }

    @Override
    public final String toString() {
        return "PendingTraversal(identity=" + identity
            + ", action=" + action
            + ", granularity=" + granularity
            + ", from=" + from
            + ", to=" + to
            + ", time=" + time + ")";
    }
}
