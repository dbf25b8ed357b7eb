/*
 * Holds mutable flags for which main-screen layers are open and derives from them whether back
 * handling, home gestures and panels are active and where feedback is placed. Incidents count as
 * visible while they are shown or still in motion, and that combined test blocks the library and
 * home gestures in the getters below.
 */
package app.garravan.reverb;

import garravan.ui.reverb.ReverbMainFeedbackLayer;
import garravan.ui.reverb.ReverbMainFeedbackPlacement;

public final class NativeMainNavigationState {
    public NativeMainPanel dragTarget;
    public boolean incidentMotionVisible;
    public boolean libraryExpandedRecordingActive;
    public boolean libraryRetained;
    public boolean librarySelectionActive;
    public boolean libraryUndoVisible;
    public float libraryDragProgress;
    public float settingsDragProgress;
    public int settingsBufferTargetCode;
    public boolean settingsRetained;
    public boolean showAboutDialog;
    public boolean showIncidents;
    public boolean showLibrary;
    public boolean showSettings;

    public final boolean getLibraryBackEnabled() {
        return this.showLibrary && !this.showSettings && !getIncidentsOverlayVisible() && !this.librarySelectionActive && !this.libraryExpandedRecordingActive && !this.showAboutDialog;
    }

    public final boolean getIncidentsOverlayVisible() {
        return this.showIncidents || this.incidentMotionVisible;
    }

    public final boolean getLibraryActive() {
        return this.showLibrary && !getIncidentsOverlayVisible() && !this.showAboutDialog;
    }

    public final boolean getHomeGesturesEnabled() {
        return (this.showSettings || this.showLibrary || getIncidentsOverlayVisible() || this.showAboutDialog) ? false : true;
    }

    public final boolean getSettingsPanelActive() {
        return this.showSettings && !this.showAboutDialog;
    }

    public final ReverbMainFeedbackPlacement feedbackPlacement(float libraryProgress) {
        boolean showLibrary = this.showLibrary;
        boolean feedbackVisible = false;
        // The library counts as shown while it is open or still partly dragged in.
        boolean libraryShown = showLibrary || libraryProgress > 0.0f;
        boolean incidentsOverlayVisible = getIncidentsOverlayVisible();
        boolean overlayVisible = getIncidentsOverlayVisible() || libraryShown;
        boolean showSettings = this.showSettings;
        // Feedback stays hidden under the about dialog, and also while the library is open with
        // its undo notice visible and no incidents overlay above it.
        if (!this.showAboutDialog && (!this.showLibrary || getIncidentsOverlayVisible() || !this.libraryUndoVisible)) {
            feedbackVisible = true;
        }
        // Example: with showLibrary false, libraryProgress 0.3 and no incidents, libraryShown and
        // overlayVisible are true, so offset is 20 and the layer is LIBRARY; with nothing open and
        // progress 0, offset is 104 and the layer is SCREEN.
        int offset = !overlayVisible && !showSettings ? 104 : 20;
        return new ReverbMainFeedbackPlacement(feedbackVisible, incidentsOverlayVisible ? ReverbMainFeedbackLayer.INCIDENTS : libraryShown ? ReverbMainFeedbackLayer.LIBRARY : ReverbMainFeedbackLayer.SCREEN, offset, overlayVisible);
    }
}
