/*
 * Builds a footer row with a cancel button and a save button inside a merged action layout, styled
 * from the environment theme's trim-action recipes. Both buttons share one input policy and get
 * small Function0 objects that read cancelAction, saveAction and revision from this view each time
 * they run, so callers may assign or replace those fields after construction. Measuring passes the
 * width through and caps the height. Layout pins the group to the end edge and centres it
 * vertically. close() detaches the callbacks and closes both buttons, only on its first call.
 */
package garravan.ui.reverb;

import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda5;
import android.content.Context;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pools;


import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeButtonInputPolicy;
import garravan.ui.components.NativeCircularProgress;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeMaterialButtonView;
import garravan.ui.components.NativeMergedActionLayout;
import garravan.ui.components.NativeTrimActionRecipes;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.unit.DensityWithConverter;

public final class PlayerTrimButtons extends ViewGroup implements AutoCloseable {
    public final Function0<Float> durationScale;
    public final NativeTrimActionRecipes recipes;
    public final NativeMaterialButtonView cancel;
    public final NativeMaterialButtonView save;
    public final NativeMergedActionLayout group;
    public ReverbEnvironment environment;
    public final MonotonicFrameClock frames;
    public final CoroutineScope scope;
    public LocaleList locales;
    public final ReverbPlayerLabels labels;
    /**
     * Both actions are read on every click; a null action makes the click do nothing, and close()
     * relies on that.
     */
    public kotlin.jvm.functions.Function0<?> cancelAction;
    public kotlin.jvm.functions.Function0<?> saveAction;
    public NativeCircularProgress spinner;
    public float glyphDensity;
    public boolean saving;
    /**
     * Returned by the revision source handed to the shared input policy; null until assigned.
     */
    public String revision;
    public boolean saveEnabled;
    /**
     * Set by the first close() so that later calls return at once.
     */
    public boolean closed;

    public PlayerTrimButtons(
            final Context context,
            ReverbEnvironment environment,
            final View pointerRoot,
            MonotonicFrameClock frames,
            CoroutineScope scope,
            final ReverbPlayerLabels labels,
            final Function0<Float> durationScale
    ) {
        super(context);
        this.environment = environment;
        this.frames = frames;
        this.scope = scope;
        this.labels = labels;
        this.durationScale = durationScale;
        LocaleList locales = this.getResources().getConfiguration().getLocales();
        // Calling getClass() fails fast with a NullPointerException if the configuration returns
        // no locale list.
        locales.getClass();
        this.locales = locales;
        // Starts as NaN, which compares unequal to every value, itself included.
        this.glyphDensity = Float.NaN;
        // Tags 0 and 1 make these invoke whatever cancel and save actions are current when a
        // button is clicked.
        PlayerTrimButtons$$ExternalSyntheticLambda0 onCancel = new PlayerTrimButtons$$ExternalSyntheticLambda0(this, (byte) 0);
        PlayerTrimButtons$$ExternalSyntheticLambda0 onSave = new PlayerTrimButtons$$ExternalSyntheticLambda0(this, (byte) 1);
        ReverbTheme theme = this.environment.theme;
        this.recipes = ((NativeUiAppearance) theme.appearance).getButtons().getTrimActions();
        IncidentsHeader$$ExternalSyntheticLambda1 pointerRootSource = new IncidentsHeader$$ExternalSyntheticLambda1(pointerRoot, (byte) 1);
        // Tag 2 makes this source return the current revision string.
        PlayerTrimButtons$$ExternalSyntheticLambda0 revisionSource = new PlayerTrimButtons$$ExternalSyntheticLambda0(this, (byte) 2);
        // One policy instance serves both buttons, so they share the same pointer root and
        // revision source.
        NativeButtonInputPolicy inputPolicy = new NativeButtonInputPolicy(pointerRootSource, revisionSource, true);
        this.cancel = new NativeMaterialButtonView(context, this.recipes.cancel, (DensityWithConverter) theme.density, (Pools.SimplePool) theme.fontResolver, inputPolicy, onCancel);
        this.save = new NativeMaterialButtonView(context, this.recipes.save.getButton(), (DensityWithConverter) this.environment.theme.density, (Pools.SimplePool) this.environment.theme.fontResolver, inputPolicy, onSave);
        NativeMaterialButtonView[] buttons = new NativeMaterialButtonView[]{this.cancel, this.save};
        NativeMergedActionLayout layout = new NativeMergedActionLayout(context, CollectionsKt.listOf(buttons), (NativeColorScheme) this.environment.theme.palette);
        layout.asActionFooter(((DensityWithConverter) this.environment.theme.density).density);
        this.group = layout;
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip this wrapper and
        // reach the buttons inside it.
        this.setImportantForAccessibility(2);
        // Lets the group and its buttons draw past this view's bounds.
        this.setClipChildren(false);
        this.addView((View) this.group);
    }

    @Override
    public final void close() {
        // The flag is set before any button is closed, so a second call does not retry a close
        // that threw.
        if (!this.closed) {
            this.closed = true;
            // Clearing the actions turns any later click into a no-op.
            this.cancelAction = null;
            this.saveAction = null;
            this.spinner = null;
            Throwable error = null;
            // Each button is closed even if the first one throws; the first error is kept, and a
            // different later error is attached to it as suppressed.
            try {
                this.cancel.close();
            } catch (Throwable closeError) {
                error = closeError;
            }
            try {
                this.save.close();
            } catch (Throwable closeError) {
                if (error == null) {
                    error = closeError;
                } else if (closeError != error) {
                    ExceptionsKt.addSuppressed(error, closeError);
                }
            }
            if (error != null) {
                // Rethrows the kept error unchanged, whether or not it is a checked exception.
                throw sneakyThrow(error);
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout direction 1 is right-to-left, which puts the group at x 0; otherwise the group is
        // pushed to the right edge. With width 400 and a 160-wide group, left-to-right gives x
        // 240.
        int x = this.getLayoutDirection() == 1 ? 0 : this.getWidth() - this.group.getMeasuredWidth();
        // Centres the group vertically: a height of 100 and a group height of 48 give y 26.
        int y = (this.getHeight() - this.group.getMeasuredHeight()) / 2;
        this.group.layout(x, y, this.group.getMeasuredWidth() + x, this.group.getMeasuredHeight() + y);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A bounded height, exact or at-most, becomes an at-most limit of the same size so the
        // group may be shorter; an unspecified height (mode 0) passes through. For example, exact
        // 120 becomes at-most 120.
        int hSpec = MeasureSpec.getMode(heightMeasureSpec) == 0
                ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec)), Integer.MIN_VALUE);
        this.group.measure(widthMeasureSpec, hSpec);
        // The width always matches the group's. The height resolves against the original spec, so
        // exact 120 with a 48-high group reports 120.
        this.setMeasuredDimension(
                this.group.getMeasuredWidth(),
                View.resolveSize(this.group.getMeasuredHeight(), heightMeasureSpec)
        );
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
