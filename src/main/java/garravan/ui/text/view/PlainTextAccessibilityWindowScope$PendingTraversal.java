/*
 * Records a requested text traversal: the identity it belongs to, the action, the granularity, the
 * index range and the time it was made. PlainTextAccessibilityWindowScope reports it on the next
 * selection change for the same identity, if the time lies within 1000 ms of
 * SystemClock.uptimeMillis.
 */
package garravan.ui.text.view;

public final class PlainTextAccessibilityWindowScope$PendingTraversal {
    public final Object identity;
    public final int action;
    public final int granularity;
    public final int from;
    public final int to;
    public final long time;

    public PlainTextAccessibilityWindowScope$PendingTraversal(Object identity, int action, int granularity, int from, int to, long time) {
        super();
        // Calling getClass on a null identity throws NullPointerException, so identity is never
        // null and equals and hashCode can use it without checks.
        identity.getClass();
        this.identity = identity;
        this.action = action;
        this.granularity = granularity;
        this.from = from;
        this.to = to;
        this.time = time;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof PlainTextAccessibilityWindowScope$PendingTraversal)) {
            return false;
        }

        // Equality uses identity.equals, whereas the window scope matches a pending traversal to a
        // node by reference.
        if(!this.identity.equals(((PlainTextAccessibilityWindowScope$PendingTraversal)other).identity)) {
            return false;
        }

        if(this.action != ((PlainTextAccessibilityWindowScope$PendingTraversal)other).action) {
            return false;
        }

        if(this.granularity != ((PlainTextAccessibilityWindowScope$PendingTraversal)other).granularity) {
            return false;
        }

        if(this.from != ((PlainTextAccessibilityWindowScope$PendingTraversal)other).from) {
            return false;
        }

        if(this.to != ((PlainTextAccessibilityWindowScope$PendingTraversal)other).to) {
            return false;
        }

        if(this.time != ((PlainTextAccessibilityWindowScope$PendingTraversal)other).time) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the five fields with multiplier 31 and adds the time hash last.
        return Long.hashCode(this.time) + (((((this.identity.hashCode() * 0x1F + this.action) * 0x1F + this.granularity) * 0x1F + this.from) * 0x1F + this.to) * 0x1F);
    }

    @Override
    public String toString() {
        return "PendingTraversal(identity=" + this.identity + ", action=" + this.action + ", granularity=" + this.granularity + ", from=" + this.from + ", to=" + this.to + ", time=" + this.time + ')';
    }
}
