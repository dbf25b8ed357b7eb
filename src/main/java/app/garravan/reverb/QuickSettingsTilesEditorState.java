/*
 * Observable editor state for quick settings tiles, split into a pending draft, the open edit
 * target, a delete target, a delete busy flag and a pinning value. The editor counts as open while
 * any of these is set or a mutation is busy. A draft passed to the constructor waits in
 * pendingDraft until restorePendingDraft promotes it to the target.
 */
package app.garravan.reverb;

import garravan.ui.runtime.StateKt;
import garravan.ui.runtime.ValueState;

public final class QuickSettingsTilesEditorState {
    public final ValueState pendingDraft$delegate;
    public final ValueState target$delegate;
    public final ValueState deleting$delegate;
    public final ValueState deletingBusy$delegate;
    public final ValueState pinning$delegate;

    public QuickSettingsTilesEditorState(QuickSettingsTileEditorTarget target) {
        this.pendingDraft$delegate = StateKt.mutableStateOf(target);
        this.target$delegate = StateKt.mutableStateOf((Object) null);
        this.deleting$delegate = StateKt.mutableStateOf((Object) null);
        this.deletingBusy$delegate = StateKt.mutableStateOf(Boolean.FALSE);
        this.pinning$delegate = StateKt.mutableStateOf((Object) null);
    }

    public final QuickSettingsTileEditorTarget getTarget$app() {
        return (QuickSettingsTileEditorTarget) this.target$delegate.value;
    }

    public final QuickSettingsTileDeleteTarget getDeleting$app() {
        return (QuickSettingsTileDeleteTarget) this.deleting$delegate.value;
    }

    public final boolean getMutationInProgress() {
        QuickSettingsTileEditorTarget target = getTarget$app();
        return (target != null && target.getBusy$app()) || ((Boolean) this.deletingBusy$delegate.value).booleanValue();
    }

    public final boolean getEditorOpen() {
        // Counting a busy mutation keeps the editor open even after its target and delete values
        // are cleared.
        return this.pendingDraft$delegate.value != null || getTarget$app() != null || getDeleting$app() != null || getMutationInProgress();
    }

    public final void closeEditor() {
        // Closing is ignored while a save or delete is busy, so a running mutation keeps its
        // target. Neither pinning nor the busy flag is reset here.
        if (!getMutationInProgress()) {
            this.pendingDraft$delegate.setValue(null);
            this.target$delegate.setValue(null);
            setDeleting$app(null);
        }
    }

    public final void setDeleting$app(QuickSettingsTileDeleteTarget deleting) {
        this.deleting$delegate.setValue(deleting);
    }

    public final void restorePendingDraft(boolean isOpen) {
        QuickSettingsTileEditorTarget current;
        if (isOpen && (current = (QuickSettingsTileEditorTarget) this.pendingDraft$delegate.value) != null) {
            QuickSettingsTileEditorTarget component1 = current;
            // The draft is consumed as soon as the editor is open, even when it cannot be shown.
            // It becomes the target only when nothing else is open, pinning or busy; otherwise it
            // is dropped.
            this.pendingDraft$delegate.setValue(null);
            if (getTarget$app() == null && getDeleting$app() == null && this.pinning$delegate.value == null && !getMutationInProgress()) {
                this.target$delegate.setValue(component1);
            }
        }
    }
}
