/*
 * Immutable snapshot of a list's scroll position, holding the index of the first visible item and
 * how far that item is scrolled, with value equality.
 */
package garravan.ui.scroll;

public final class NativeListSavedPosition {
  public final int firstVisibleItemIndex;
  public final int firstVisibleItemScrollOffset;

  public NativeListSavedPosition(int firstVisibleItemIndex, int firstVisibleItemScrollOffset) {
    this.firstVisibleItemIndex = firstVisibleItemIndex;
    this.firstVisibleItemScrollOffset = firstVisibleItemScrollOffset;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof NativeListSavedPosition)) {
      return false;
    }

    NativeListSavedPosition nativeListSavedPosition =
        (NativeListSavedPosition) obj;
    // The index is compared first, and both fields must match for two positions to be equal.
    if (this.firstVisibleItemIndex != nativeListSavedPosition.firstVisibleItemIndex) {
      return false;
    }
    return this.firstVisibleItemScrollOffset
        == nativeListSavedPosition.firstVisibleItemScrollOffset;
  }

  @Override
  public final int hashCode() {
    // Integer.hashCode returns the int itself, so index 2 with offset 5 hashes to 5 + 2 * 31 = 67.
    // The pairs (0, 31) and (1, 0) collide, but equals still tells them apart.
    return Integer.hashCode(this.firstVisibleItemScrollOffset)
        + Integer.hashCode(this.firstVisibleItemIndex) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("NativeListSavedPosition(firstVisibleItemIndex=");
    // Index 3 with offset -12 prints as NativeListSavedPosition(firstVisibleItemIndex=3,
    // firstVisibleItemScrollOffset=-12).
    sb.append(this.firstVisibleItemIndex);
    sb.append(", firstVisibleItemScrollOffset=");
    sb.append(this.firstVisibleItemScrollOffset);
    sb.append(")");
    return sb.toString();
  }
}
