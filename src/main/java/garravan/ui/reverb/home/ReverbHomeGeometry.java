/*
 * An immutable set of seven integer layout measures for the home body, compared by value.
 */
package garravan.ui.reverb.home;

public final class ReverbHomeGeometry {
    public final int blobAreaHeight;
    public final int blobSize;
    public final int bodyWidth;
    public final int bottomSpacer;
    public final int clusterHeight;
    public final int clusterWidth;
    public final int side;

    /**
     * The parameter order (side, bodyWidth, blobAreaHeight, blobSize, clusterWidth, clusterHeight,
     * bottomSpacer) differs from the field declaration order, so positional arguments must follow
     * this order. Nothing here checks ranges or signs.
     */
    public ReverbHomeGeometry(int side, int bodyWidth, int blobAreaHeight, int blobSize, int clusterWidth, int clusterHeight, int bottomSpacer) {
        this.side = side;
        this.bodyWidth = bodyWidth;
        this.blobAreaHeight = blobAreaHeight;
        this.blobSize = blobSize;
        this.clusterWidth = clusterWidth;
        this.clusterHeight = clusterHeight;
        this.bottomSpacer = bottomSpacer;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbHomeGeometry)) {
            return false;
        }
        ReverbHomeGeometry reverbHomeGeometry = (ReverbHomeGeometry) other;
        // All seven values must match; the check stops at the first field that differs.
        return this.side == reverbHomeGeometry.side && this.bodyWidth == reverbHomeGeometry.bodyWidth && this.blobAreaHeight == reverbHomeGeometry.blobAreaHeight && this.blobSize == reverbHomeGeometry.blobSize && this.clusterWidth == reverbHomeGeometry.clusterWidth && this.clusterHeight == reverbHomeGeometry.clusterHeight && this.bottomSpacer == reverbHomeGeometry.bottomSpacer;
    }

    @Override
    public final int hashCode() {
        // This is Horner form with multiplier 31: ((side*31 + bodyWidth)*31 + ...)*31 +
        // bottomSpacer, and overflow wraps silently.
        return Integer.hashCode(this.bottomSpacer) + ((Integer.hashCode(this.clusterHeight) + ((Integer.hashCode(this.clusterWidth) + ((Integer.hashCode(this.blobSize) + ((Integer.hashCode(this.blobAreaHeight) + ((Integer.hashCode(this.bodyWidth) + (Integer.hashCode(this.side) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ReverbHomeGeometry(side=" + this.side + ", bodyWidth=" + this.bodyWidth + ", blobAreaHeight=" + this.blobAreaHeight + ", blobSize=" + this.blobSize + ", clusterWidth=" + this.clusterWidth + ", clusterHeight=" + this.clusterHeight + ", bottomSpacer=" + this.bottomSpacer + ")";
    }
}
