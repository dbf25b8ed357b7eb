/*
 * Immutable snapshot of the Library toolbar's inputs: how many items are selected, whether the
 * selection has a busy mutation, the deletion and incident flags, whether the normal top bar
 * shows, and the progress and direction of a predictive gesture. Equality, hashing and the string
 * form cover all eight fields, so a new snapshot compares unequal whenever any input changes.
 */
package app.garravan.reverb.nativeui;

public final class LibraryToolbarState {
    public final int selectedCount;
    public final boolean selectionHasBusyMutation;
    public final boolean acceptsDeletions;
    public final boolean hasIncidents;
    public final boolean showNormalTopBar;
    public final boolean predictiveGestureActive;
    /**
     * No range is enforced on either gesture value; they are stored exactly as given.
     */
    public final float predictiveProgress;
    public final float predictiveDirection;

    public LibraryToolbarState(
            int selectedCount,
            boolean selectionHasBusyMutation,
            boolean acceptsDeletions,
            boolean hasIncidents,
            boolean showNormalTopBar,
            boolean predictiveGestureActive,
            float predictiveProgress,
            float predictiveDirection
    ) {
        this.selectedCount = selectedCount;
        this.selectionHasBusyMutation = selectionHasBusyMutation;
        this.acceptsDeletions = acceptsDeletions;
        this.hasIncidents = hasIncidents;
        this.showNormalTopBar = showNormalTopBar;
        this.predictiveGestureActive = predictiveGestureActive;
        this.predictiveProgress = predictiveProgress;
        this.predictiveDirection = predictiveDirection;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LibraryToolbarState)) {
            return false;
        }
        LibraryToolbarState state = (LibraryToolbarState) o;
        // Floats go through Float.compare, so NaN equals NaN and 0.0 differs from -0.0, which
        // matches Float.hashCode and keeps equal states hashing alike.
        return selectedCount == state.selectedCount && selectionHasBusyMutation == state.selectionHasBusyMutation
                && acceptsDeletions == state.acceptsDeletions && hasIncidents == state.hasIncidents
                && showNormalTopBar == state.showNormalTopBar
                && predictiveGestureActive == state.predictiveGestureActive
                && Float.compare(predictiveProgress, state.predictiveProgress) == 0
                && Float.compare(predictiveDirection, state.predictiveDirection) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31; Boolean.hashCode contributes
        // 1231 for true and 1237 for false.
        int result = Integer.hashCode(selectedCount) * 31;
        result = (result + Boolean.hashCode(selectionHasBusyMutation)) * 31;
        result = (result + Boolean.hashCode(acceptsDeletions)) * 31;
        result = (result + Boolean.hashCode(hasIncidents)) * 31;
        result = (result + Boolean.hashCode(showNormalTopBar)) * 31;
        result = (result + Boolean.hashCode(predictiveGestureActive)) * 31;
        result = (Float.hashCode(predictiveProgress) + result) * 31;
        return Float.hashCode(predictiveDirection) + result;
    }

    @Override
    public final String toString() {
        // Produces the same shape as the other value types, e.g.
        // LibraryToolbarState(selectedCount=2, selectionHasBusyMutation=false, ...).
        StringBuilder builder = new StringBuilder("LibraryToolbarState(selectedCount=");
        builder.append(selectedCount);
        builder.append(", selectionHasBusyMutation=");
        builder.append(selectionHasBusyMutation);
        builder.append(", acceptsDeletions=");
        builder.append(acceptsDeletions).append(", hasIncidents=").append(hasIncidents)
                .append(", showNormalTopBar=");
        builder.append(showNormalTopBar).append(", predictiveGestureActive=").append(predictiveGestureActive)
                .append(", predictiveProgress=");
        return builder.append(predictiveProgress).append(", predictiveDirection=").append(predictiveDirection)
                .append(")").toString();
    }
}
