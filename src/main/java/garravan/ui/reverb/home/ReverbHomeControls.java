/*
 * Builds the home capture control surface: two buffer segments, one-shot then looping, and four
 * action buttons, all added to the inherited content view. Taps reach per-kind
 * ReverbHomeControlsCallback instances, which forward to whatever ReverbHomeActions sits in
 * currentActions and pass selectedBuffer or a fixed slot. Labels are re-read from resources at
 * construction, on configuration change and in setEnvironment. The pointer hit layouts for the
 * segments and buttons are built lazily, once, by the kind-7 callback.
 */
package garravan.ui.reverb.home;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.NativeCaptureContentView$$ExternalSyntheticLambda0;
import app.garravan.reverb.R;
import app.garravan.reverb.ReverbService;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeCaptureControlSurface;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbHomeControls extends NativeCaptureControlSurface {
    public final ReverbHomeFlipFrame libraryFrame;
    public final HomeBufferSegment oneShot;
    public final HomeBufferSegment looping;
    /**
     * The order is Save, ExportRange, Delete, Library; the hit layouts walk this list in reverse.
     */
    public final List buttons;
    
    /**
     * Each callback wraps this view with a kind code that its invoke switch reads: 0 one-shot, 2
     * looping, 3 to 6 export full, export custom, clear, library.
     */
    public final ReverbHomeControlsCallback selectOneShot;
    public final ReverbHomeControlsCallback selectLooping;
    public final ReverbHomeControlsCallback exportFull;
    public final ReverbHomeControlsCallback exportCustom;
    public final ReverbHomeControlsCallback clearBuffer;
    public final ReverbHomeControlsCallback openLibrary;
    
    public String oneShotLabel;
    public String loopingLabel;
    /**
     * Starts null; while it is null every forwarding callback returns without doing anything.
     */
    public ReverbHomeActions currentActions;
    /**
     * Starts as oneShotSlot and is the argument that the export and clear callbacks pass on.
     */
    public Object selectedBuffer;

    public final Object oneShotSlot;
    public final Object loopingSlot;
    /**
     * The Kotlin lazy computes its value on the first getValue under a lock and caches it, so
     * later calls share one list.
     */
    public final Lazy pointerChildren$delegate;

    private final List<NativeViewPointerHitLayout> getPointerChildren() {
        return (List) this.pointerChildren$delegate.getValue();
    }

    @Override
    public final List childHitLayouts() {
        return getPointerChildren();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads both labels so they follow the new configuration, for example a language
        // change.
        this.oneShotLabel = getContext().getString(R.string.buffer_one_shot);
        this.loopingLabel = getContext().getString(R.string.buffer_loop);
    }

    /**
     * Re-applies a new environment to the whole surface: labels, surface colours and appearance,
     * both segments, then each button.
     */
    public final void setEnvironment(ReverbEnvironment environment) {
        this.oneShotLabel = getContext().getString(R.string.buffer_one_shot);
        this.loopingLabel = getContext().getString(R.string.buffer_loop);
        
        ReverbTheme theme = environment.theme;
        // A theme whose density is not a DensityWithConverter throws ClassCastException here.
        DensityWithConverter density = (DensityWithConverter) theme.density;
        bindSurface(
            (NativeColorScheme) theme.palette,
            density.density,
            ((NativeUiAppearance) theme.appearance).captureControls,
            ((NativeUiAppearance) theme.appearance).bufferSegment
        );
        
        this.oneShot.setEnvironment(environment);
        this.looping.setEnvironment(environment);

        // Each button gets the environment and density, and its corner radius is reset to null,
        // before apply(), so apply() runs with these values in place; requestLayout then lays out
        // the result.
        for (HomeAction action : (List<HomeAction>) this.buttons) {
            action.setCurrentEnvironment(environment);
            action.density = density.density;
            action.cornerRadiusDp = null;
            action.glyph.setEnvironment(environment);
            action.apply();
            action.requestLayout();
        }
        // A layout pass on this surface follows the per-button requests.
        requestLayout();
    }

    public ReverbHomeControls(
        Context context,
        ReverbEnvironment environment,
        NativeCaptureContentView$$ExternalSyntheticLambda0 isEnabled,
        CoroutineScope scope
    ) {
        // The view must exist before getString and the child views are created.
        super(context);
        this.oneShotSlot = ReverbService.BufferSlot.ONE_SHOT;
        this.loopingSlot = ReverbService.BufferSlot.LOOPING;
        this.oneShotLabel = context.getString(R.string.buffer_one_shot);
        this.loopingLabel = context.getString(R.string.buffer_loop);
        // The one-shot buffer is the default target until selectedBuffer changes.
        this.selectedBuffer = oneShotSlot;

        // The callbacks are created before the lazy so the layout builder at kind 7 sits alongside
        // them; kind 1 is not created here.
        this.selectOneShot = new ReverbHomeControlsCallback(this, (byte) 0);
        this.selectLooping = new ReverbHomeControlsCallback(this, (byte) 2);
        this.exportFull = new ReverbHomeControlsCallback(this, (byte) 3);
        this.exportCustom = new ReverbHomeControlsCallback(this, (byte) 4);
        this.clearBuffer = new ReverbHomeControlsCallback(this, (byte) 5);
        this.openLibrary = new ReverbHomeControlsCallback(this, (byte) 6);
        
        this.libraryFrame = new ReverbHomeFlipFrame();
        
        this.oneShot = new HomeBufferSegment(context, environment, isEnabled, scope);
        this.looping = new HomeBufferSegment(context, environment, isEnabled, scope);
        
        // Each action gets an icon and a string resource for its label.
        this.buttons = CollectionsKt.listOf(new HomeAction[]{
            new HomeAction(context, environment, isEnabled, 
                ReverbIcon.Save, R.string.record_all_memory),
            new HomeAction(context, environment, isEnabled, 
                ReverbIcon.ExportRange, R.string.export_range_title),
            new HomeAction(context, environment, isEnabled, 
                ReverbIcon.Delete, R.string.clear_buffer),
            new HomeAction(context, environment, isEnabled, 
                ReverbIcon.Library, R.string.files_tab)
        });

        // Hit layouts are built lazily on first use.
        this.pointerChildren$delegate = LazyKt.lazy(new ReverbHomeControlsCallback(this, (byte) 7));
        
        // Binds the same theme values that setEnvironment binds later.
        ReverbTheme theme = environment.theme;
        bindSurface(
            (NativeColorScheme) theme.palette,
            ((DensityWithConverter) theme.density).density,
            ((NativeUiAppearance) theme.appearance).captureControls,
            ((NativeUiAppearance) theme.appearance).bufferSegment
        );
        // This order, one-shot then looping, is also the order the segments are added to the
        // content view.
        List segments = CollectionsKt.listOf(new HomeBufferSegment[]{this.oneShot, this.looping});
        this.selectors = segments;
        // Fills the inherited selectors and actions fields with the same objects that are added as
        // child views below.
        this.actions = this.buttons;
        
        ViewGroup contentView = this.content;
        // Segments are added first and buttons after them, so the child index order matches these
        // lists.
        for (Object segment : segments) contentView.addView((View) segment);
        for (Object action : this.buttons) contentView.addView((View) action);
    }
}
