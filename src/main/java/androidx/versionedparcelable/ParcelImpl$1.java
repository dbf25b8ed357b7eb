/*
 * Unparcels seven unrelated Parcelable types through one Parcelable.Creator. The $r8$classId byte,
 * fixed at construction, chooses the branch in both createFromParcel and newArray: 0 to 5 name
 * specific types, and every other value falls to StaggeredGridLayoutManager$SavedState. Each
 * branch reads the parcel strictly in sequence, so the read order must mirror the order in which
 * the values were written. Inserting, dropping or reordering a read shifts every later value.
 */
package androidx.versionedparcelable;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.recyclerview.widget.LinearLayoutManager$SavedState;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$SavedState;

import java.util.Objects;

public final class ParcelImpl$1 implements Parcelable.Creator {
    /**
     * Set once in the constructor and never changed, so a given creator always builds the same
     * type and allocates arrays of that same type.
     */
    public final byte $r8$classId;

    public ParcelImpl$1(byte b) {
        this.$r8$classId = b;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.$r8$classId) {
            case 0:
                return new ParcelImpl(parcel);
            case 1:
                int resultCode = parcel.readInt();
                // A presence flag of 0 means no Intent was written; any other value means
                // Intent.CREATOR must consume the bytes that follow.
                Intent data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
                return new ActivityResult(data, resultCode);
            case 2:
                Parcelable sender = parcel.readParcelable(IntentSender.class.getClassLoader());
                // The sender is mandatory: a null here throws NullPointerException before the
                // fill-in Intent and the two ints are read.
                Objects.requireNonNull(sender);
                // Java evaluates arguments left to right, so the Intent is read before the two
                // ints, in that order.
                return new IntentSenderRequest((IntentSender) sender, (Intent) parcel.readParcelable(Intent.class.getClassLoader()), parcel.readInt(), parcel.readInt());
            case 3:
                return new ParcelableSnapshotMutableIntState(parcel.readInt());
            case 4:
                LinearLayoutManager$SavedState savedState = new LinearLayoutManager$SavedState();
                savedState.mAnchorPosition = parcel.readInt();
                savedState.mAnchorOffset = parcel.readInt();
                // Booleans travel as ints; only exactly 1 counts as true.
                savedState.mAnchorLayoutFromEnd = parcel.readInt() == 1;
                return savedState;
            case 5:
                StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem fullSpanItem = new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem();
                fullSpanItem.mPosition = parcel.readInt();
                fullSpanItem.mGapDir = parcel.readInt();
                fullSpanItem.mHasUnwantedGapAfter = parcel.readInt() == 1;
                int gapCount = parcel.readInt();
                // A count of 0 or less reads no array and leaves mGapPerSpan unassigned. A count
                // of 3 allocates three ints for readIntArray to fill, and readIntArray requires
                // the length stored in the parcel to equal the array length.
                if (gapCount > 0) {
                    int[] gapPerSpan = new int[gapCount];
                    fullSpanItem.mGapPerSpan = gapPerSpan;
                    parcel.readIntArray(gapPerSpan);
                }
                return fullSpanItem;
            default:
                StaggeredGridLayoutManager$SavedState gridState = new StaggeredGridLayoutManager$SavedState();
                gridState.mAnchorPosition = parcel.readInt();
                gridState.mVisibleAnchorPosition = parcel.readInt();
                int spanOffsetsSize = parcel.readInt();
                // The size is stored even when it is 0 or negative, but mSpanOffsets is only
                // allocated and read for a positive size.
                gridState.mSpanOffsetsSize = spanOffsetsSize;
                if (spanOffsetsSize > 0) {
                    int[] spanOffsets = new int[spanOffsetsSize];
                    gridState.mSpanOffsets = spanOffsets;
                    parcel.readIntArray(spanOffsets);
                }
                int spanLookupSize = parcel.readInt();
                gridState.mSpanLookupSize = spanLookupSize;
                if (spanLookupSize > 0) {
                    int[] spanLookup = new int[spanLookupSize];
                    gridState.mSpanLookup = spanLookup;
                    parcel.readIntArray(spanLookup);
                }
                gridState.mReverseLayout = parcel.readInt() == 1;
                gridState.mAnchorLayoutFromEnd = parcel.readInt() == 1;
                gridState.mLastLayoutRTL = parcel.readInt() == 1;
                // The class loader lets the list's FullSpanItem elements be resolved when they are
                // unparceled.
                gridState.mFullSpanItems = parcel.readArrayList(StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem.class.getClassLoader());
                return gridState;
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Uses the same id mapping as createFromParcel and returns an array of length i.
        switch (this.$r8$classId) {
            case 0:
                return new ParcelImpl[i];
            case 1:
                return new ActivityResult[i];
            case 2:
                return new IntentSenderRequest[i];
            case 3:
                return new ParcelableSnapshotMutableIntState[i];
            case 4:
                return new LinearLayoutManager$SavedState[i];
            case 5:
                return new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem[i];
            default:
                return new StaggeredGridLayoutManager$SavedState[i];
        }
    }
}
