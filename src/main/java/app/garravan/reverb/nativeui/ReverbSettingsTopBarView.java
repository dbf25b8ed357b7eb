/*
 * Builds the settings screen's top bar from a back icon action, a centered title and a done check
 * action. Both actions share the same onAction. The three parts are kept in a SlotHolder4 used as
 * a plain holder, and the getters cast them back out. A NativeToolbarHint runs over the two action
 * visuals in the given coroutine scope. Owners must call close() to close the hint and cancel both
 * actions' controllers. Detaching only clears the hint's pulse.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import garravan.ui.common.SlotHolder4;

import app.garravan.reverb.R;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeToolbarHint;
import garravan.ui.components.NativeToolbarStyle;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.reverb.ReverbTitledTopBarLayout;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbSettingsTopBarView extends ReverbTitledTopBarLayout implements AutoCloseable {
    public final NativeToolbarHint backHint;
    /**
     * The holder slots are fixed: mEmojiCharArray holds the navigation, mRootNode the title and
     * mTypeface the done action. Moving any of them breaks the casts in the getters.
     */
    public final SlotHolder4 content;
    public final NativeToolbarStyle toolbarStyle;
    public final NativeViewPhasePointerNode touchShieldNode;

    public ReverbSettingsTopBarView(Context context, ReverbEnvironment reverbEnvironment, CoroutineScope coroutineScope, NativeSettingsScreenContentAction onAction) {
        // The back action uses the onboarding_back label string. The title is drawn in the
        // palette's onSurface color with the centered-title role from the shared toolbar appearance.
        this(context, reverbEnvironment, coroutineScope,
                new ReverbTopBarIconAction(context, reverbEnvironment, onAction, ReverbIcon.Back, R.string.onboarding_back, false, false, true),
                reverbEnvironment.paragraph(context, context.getString(R.string.settings_title), ReverbDesign.appearance.getToolbars().getCenteredTitleRole(), reverbEnvironment.theme.palette.onSurface),
                new ReverbTopBarIconAction(context, reverbEnvironment, onAction, ReverbIcon.Check, R.string.done, false, false, true));
    }

    private ReverbSettingsTopBarView(Context context, ReverbEnvironment reverbEnvironment, CoroutineScope coroutineScope, ReverbTopBarIconAction navigation, ParagraphView titleView, ReverbTopBarIconAction done) {
        // The theme's density and palette are cast to DensityWithConverter and NativeColorScheme,
        // so a theme of another type fails here with ClassCastException.
        super(context, reverbEnvironment.theme.density.density, reverbEnvironment.theme.palette, navigation, titleView, done);
        ReverbTheme reverbTheme = reverbEnvironment.theme;
        // Holds the navigation action, the title and the done action
        SlotHolder4 metadataRepo = new SlotHolder4();
        // The context goes in the remaining slot; nothing in this class reads it back.
        metadataRepo.mMetadataList = context;
        metadataRepo.mEmojiCharArray = navigation;
        metadataRepo.mRootNode = titleView;
        metadataRepo.mTypeface = done;
        this.content = metadataRepo;
        this.toolbarStyle = ReverbDesign.appearance.getToolbars();
        View[] viewArr = new View[2];
        NativeColorScheme nativeColorScheme = reverbTheme.palette;
        this.toolbarStyle.getClass();
        nativeColorScheme.getClass();
        int onSurface = nativeColorScheme.onSurface;
        // The hint gets the visuals in this order: navigation first, then done.
        viewArr[0] = getNavigation().getVisual();
        viewArr[1] = getDone().getVisual();
        // The hint is built with this bar, the caller's scope, the toolbar style and the onSurface
        // tint.
        this.backHint = new NativeToolbarHint(this, coroutineScope, this.toolbarStyle, onSurface, viewArr);
        // Dispatch and cancel do nothing, so touches on the bar are swallowed.
        this.touchShieldNode = new NativeViewPhasePointerNode() {
            @Override public View getView() { return ReverbSettingsTopBarView.this; }
            @Override public void dispatch(app.garravan.reverb.NativeDragPointerEvent event, app.garravan.reverb.NativePointerPass pass) {}
            @Override public void cancel() {}
        };
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Closing the hint and cancelling the two controllers happens only here, not on detach.
        this.backHint.close();
        getNavigation().leaf.getController$app().cancel();
        getDone().leaf.getController$app().cancel();
    }

    public final ReverbTopBarIconAction getDone() {
        return (ReverbTopBarIconAction) this.content.mTypeface;
    }

    public final ReverbTopBarIconAction getNavigation() {
        return (ReverbTopBarIconAction) this.content.mEmojiCharArray;
    }

    public final ParagraphView getTitle() {
        return (ParagraphView) this.content.mRootNode;
    }

    public final NativeViewPhasePointerNode getTouchShieldNode() {
        return this.touchShieldNode;
    }

    // Sets the hint strength on both action visuals; the hint clamps it to 0..1 and scales it by
    // the toolbar style's hint alpha.
    public final void paintHint(float value) {
        this.backHint.setStrength(value);
        this.backHint.publish();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The pulse is cleared before the superclass detaches; the hint itself stays open until
        // close().
        this.backHint.clearPulse();
        super.onDetachedFromWindow();
    }
}
