/*
 * Immutable value holding seven integer measurements for the home layout, compared and hashed by
 * all of them. The constructor stores each argument as given, with no range checks, so negative or
 * zero values are kept unchanged. equals, hashCode and toString all read the same seven fields in
 * declaration order, so equal instances can be used as map keys or set members.
 */
package app.garravan.reverb.nativeui;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class ReverbHomeGeometry {
    public final int side;
    public final int bodyWidth;
    public final int blobAreaHeight;
    public final int blobSize;
    public final int clusterWidth;
    public final int clusterHeight;
    public final int bottomSpacer;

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
    public final int hashCode() {
        // Starts from side times 31 and folds in each later field with factor 31 through the
        // helper, ending by adding bottomSpacer's hash.
        return Integer.hashCode(this.bottomSpacer) + FileProvider$$ExternalSyntheticOutline0.m(this.clusterHeight, FileProvider$$ExternalSyntheticOutline0.m(this.clusterWidth, FileProvider$$ExternalSyntheticOutline0.m(this.blobSize, FileProvider$$ExternalSyntheticOutline0.m(this.blobAreaHeight, FileProvider$$ExternalSyntheticOutline0.m(this.bodyWidth, Integer.hashCode(this.side) * 31, 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        // Builds text naming all seven fields in declaration order, ending with a closing
        // parenthesis after bottomSpacer.
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("ReverbHomeGeometry(side=", this.side, ", bodyWidth=", this.bodyWidth, ", blobAreaHeight=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.blobAreaHeight, ", blobSize=", this.blobSize, ", clusterWidth=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.clusterWidth, ", clusterHeight=", this.clusterHeight, ", bottomSpacer=");
        builder.append(this.bottomSpacer);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        // Identity shortcut; a null argument falls through to the instanceof test and yields
        // false.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbHomeGeometry)) {
            return false;
        }
        ReverbHomeGeometry reverbHomeGeometry = (ReverbHomeGeometry) obj;
        // Every field must match exactly; two geometries differing in any single value are
        // unequal.
        return this.side == reverbHomeGeometry.side && this.bodyWidth == reverbHomeGeometry.bodyWidth && this.blobAreaHeight == reverbHomeGeometry.blobAreaHeight && this.blobSize == reverbHomeGeometry.blobSize && this.clusterWidth == reverbHomeGeometry.clusterWidth && this.clusterHeight == reverbHomeGeometry.clusterHeight && this.bottomSpacer == reverbHomeGeometry.bottomSpacer;
    }
}
