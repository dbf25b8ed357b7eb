/*
 * Immutable bundle of the text an incident list screen needs (toolbar, selection mode, clearing,
 * empty, loading and item action labels) plus one formatter for the selection count, handed around
 * as a single value. Every field is set once by the constructor and never changes. Equality is
 * value-based for the strings but identity-based for the formatter, and hashCode and toString
 * cover all twenty-three fields in declaration order.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function1;

public final class ReverbIncidentTexts {
    public final String title;
    public final String back;
    public final String clearSelection;
    /**
     * The only field that is not a String; equals compares it by reference, so two bundles with
     * identical strings but separate formatter instances are not equal.
     */
    public final Function1<Integer, String> selectionCount;
    public final String multiSelect;
    public final String selectAll;
    public final String deselectAll;
    public final String deleteSelected;
    public final String clearAll;
    public final String clearConfirmation;
    public final String cancel;
    public final String empty;
    public final String emptyDetail;
    public final String loading;
    public final String unavailable;
    public final String stale;
    public final String select;
    public final String deselect;
    public final String markChecked;
    public final String markUnchecked;
    public final String openOptions;
    public final String copy;
    public final String delete;

    /**
     * Stores each argument as given, with no null checks; a null field is accepted here but later
     * makes equals or hashCode throw a NullPointerException on this instance.
     */
    public ReverbIncidentTexts(
            final String title,
            final String back,
            final String clearSelection,
            final Function1<Integer, String> selectionCount,
            final String multiSelect,
            final String selectAll,
            final String deselectAll,
            final String deleteSelected,
            final String clearAll,
            final String clearConfirmation,
            final String cancel,
            final String empty,
            final String emptyDetail,
            final String loading,
            final String unavailable,
            final String stale,
            final String select,
            final String deselect,
            final String markChecked,
            final String markUnchecked,
            final String openOptions,
            final String copy,
            final String delete) {
        this.title = title;
        this.back = back;
        this.clearSelection = clearSelection;
        this.selectionCount = selectionCount;
        this.multiSelect = multiSelect;
        this.selectAll = selectAll;
        this.deselectAll = deselectAll;
        this.deleteSelected = deleteSelected;
        this.clearAll = clearAll;
        this.clearConfirmation = clearConfirmation;
        this.cancel = cancel;
        this.empty = empty;
        this.emptyDetail = emptyDetail;
        this.loading = loading;
        this.unavailable = unavailable;
        this.stale = stale;
        this.select = select;
        this.deselect = deselect;
        this.markChecked = markChecked;
        this.markUnchecked = markUnchecked;
        this.openOptions = openOptions;
        this.copy = copy;
        this.delete = delete;
    }

    /**
     * Returns false at the first mismatch: the first three strings are checked, then the
     * formatter, then the remaining strings in declaration order.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReverbIncidentTexts)) return false;
        ReverbIncidentTexts that = (ReverbIncidentTexts) other;
        // A null field on this instance throws here, while a null field on the other instance only
        // makes String.equals return false.
        if (!title.equals(that.title) || !back.equals(that.back) || !clearSelection.equals(that.clearSelection)) {
            return false;
        }
        // The formatter is compared by identity.
        if (selectionCount != that.selectionCount) return false;
        return multiSelect.equals(that.multiSelect)
                && selectAll.equals(that.selectAll)
                && deselectAll.equals(that.deselectAll)
                && deleteSelected.equals(that.deleteSelected)
                && clearAll.equals(that.clearAll)
                && clearConfirmation.equals(that.clearConfirmation)
                && cancel.equals(that.cancel)
                && empty.equals(that.empty)
                && emptyDetail.equals(that.emptyDetail)
                && loading.equals(that.loading)
                && unavailable.equals(that.unavailable)
                && stale.equals(that.stale)
                && select.equals(that.select)
                && deselect.equals(that.deselect)
                && markChecked.equals(that.markChecked)
                && markUnchecked.equals(that.markUnchecked)
                && openOptions.equals(that.openOptions)
                && copy.equals(that.copy)
                && delete.equals(that.delete);
    }

    /**
     * Folds every field's hash into a running total: each step multiplies by 31 and adds the next
     * hash, so for just title hash 5 and back hash 7 the value would be 31 * 5 + 7 = 162. Overflow
     * wraps silently in int arithmetic, which only changes the value and not the contract.
     */
    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + back.hashCode();
        result = 31 * result + clearSelection.hashCode();
        // Equal bundles always share the same formatter instance, so hashing the formatter with
        // its own hashCode stays consistent with the identity check in equals.
        result = 31 * result + selectionCount.hashCode();
        result = 31 * result + multiSelect.hashCode();
        result = 31 * result + selectAll.hashCode();
        result = 31 * result + deselectAll.hashCode();
        result = 31 * result + deleteSelected.hashCode();
        result = 31 * result + clearAll.hashCode();
        result = 31 * result + clearConfirmation.hashCode();
        result = 31 * result + cancel.hashCode();
        result = 31 * result + empty.hashCode();
        result = 31 * result + emptyDetail.hashCode();
        result = 31 * result + loading.hashCode();
        result = 31 * result + unavailable.hashCode();
        result = 31 * result + stale.hashCode();
        result = 31 * result + select.hashCode();
        result = 31 * result + deselect.hashCode();
        result = 31 * result + markChecked.hashCode();
        result = 31 * result + markUnchecked.hashCode();
        result = 31 * result + openOptions.hashCode();
        result = 31 * result + copy.hashCode();
        return 31 * result + delete.hashCode();
    }

    /**
     * Unlike equals and hashCode, this tolerates null fields, because StringBuilder appends them
     * as "null"; the formatter is rendered through its own toString.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ReverbIncidentTexts(")
                .append("title=").append(title)
                .append(", back=").append(back)
                .append(", clearSelection=").append(clearSelection)
                .append(", selectionCount=").append(selectionCount)
                .append(", multiSelect=").append(multiSelect)
                .append(", selectAll=").append(selectAll)
                .append(", deselectAll=").append(deselectAll)
                .append(", deleteSelected=").append(deleteSelected)
                .append(", clearAll=").append(clearAll)
                .append(", clearConfirmation=").append(clearConfirmation)
                .append(", cancel=").append(cancel)
                .append(", empty=").append(empty)
                .append(", emptyDetail=").append(emptyDetail)
                .append(", loading=").append(loading)
                .append(", unavailable=").append(unavailable)
                .append(", stale=").append(stale)
                .append(", select=").append(select)
                .append(", deselect=").append(deselect)
                .append(", markChecked=").append(markChecked)
                .append(", markUnchecked=").append(markUnchecked)
                .append(", openOptions=").append(openOptions)
                .append(", copy=").append(copy)
                .append(", delete=").append(delete)
                .append(")")
                .toString();
    }

}
