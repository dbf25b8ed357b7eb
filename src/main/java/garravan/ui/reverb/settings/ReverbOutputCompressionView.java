/*
 * Builds an expandable settings section: a toggle header row for output compression above an
 * expansion area whose body holds a discrete level slider and two end labels. The constructor
 * creates the toggle and the expansion, then hands the toggle's row and the expansion to the
 * inherited section layout fields. bind replaces the stored state and environment, rebuilds the
 * toggle, and restyles the slider and labels only when the expansion currently holds a
 * CompressionBody. It then shows or hides the expansion to match the enabled flag. close drops the
 * level callback and closes both children.
 */
package garravan.ui.reverb.settings;

import android.content.Context;

import app.garravan.reverb.R;

import java.util.Arrays;
import java.util.Objects;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.common.ToggleRow;
import garravan.ui.common.ToggleState;
import garravan.ui.components.DiscreteSliderModel;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeDiscreteSliderLabels;
import garravan.ui.components.NativeDiscreteSliderStyle;
import garravan.ui.components.NativeDiscreteSliderView;
import garravan.ui.components.NativeExpandableSettingsSectionLayout;
import garravan.ui.components.NativeExpansionContent;
import garravan.ui.components.NativeExpansionView;
import garravan.ui.components.NativeSurfacePreset;
import garravan.ui.components.NativeToggleRow;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.components.SliderBody;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.graphics.ViewGrain;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbTextSheet;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbOutputCompressionView extends NativeExpandableSettingsSectionLayout implements AutoCloseable {
    public final ReverbTextSheet toggle;
    public final NativeExpansionView expansion;
    /**
     * Not final, because close sets it to null.
     */
    public Function1 onLevelChange;
    public final Function1 parentInterested;
    /**
     * Both this and environment are replaced on every bind, so they always reflect the last bound
     * values.
     */
    public ReverbOutputCompressionState state;
    public ReverbEnvironment environment;

    public ReverbOutputCompressionView(final Context context, final ReverbOutputCompressionState state, final ReverbEnvironment environment, final Function0 onInteraction, final CoroutineScope coroutineScope, final Function1 parentInterested, final Function1 onCheckedChange, final Function1 onLevelChange) {
        super(context);
        this.environment = environment;
        this.parentInterested = parentInterested;
        this.onLevelChange = onLevelChange;
        this.state = state;
        final String string = context.getString(R.string.output_compression);
        // Throws if the resource lookup returns null, so the toggle never gets a null label.
        Objects.requireNonNull(string);
        this.toggle = new ReverbTextSheet(context, environment.theme, new ToggleState(string, state.enabled, state.interactionEnabled, null), ReverbSettingsToggleRole.OUTPUT_COMPRESSION, onInteraction, onCheckedChange);
        // The expansion starts open exactly when the initial state has compression enabled.
        this.expansion = new NativeExpansionView(context, state.enabled, coroutineScope, false, (Function0) new NoiseTileCacheLambda(context, this, (byte) 13));
        // The header row is taken from the toggle's actions, cast to ToggleRow; any other actions
        // type fails here with a ClassCastException.
        final NativeToggleRow nativeToggleRow = ((ToggleRow) this.toggle.actions).row;
        nativeToggleRow.getClass();
        // the section layout drives its header row and reveal area through these inherited fields
        super.toggle = nativeToggleRow;
        this.reveal = this.expansion;
        // Marks the container itself as not important for accessibility, so services reach the row
        // and the expansion as separate nodes.
        this.setImportantForAccessibility(2);
        // The row is added before the expansion, so the header is child 0 and the reveal area is
        // child 1.
        this.addView(nativeToggleRow);
        this.addView(this.expansion);
    }

    /**
     * The header label is re-read from resources on each call. All slider styling is skipped when
     * the expansion holds no CompressionBody; the toggle and the expansion visibility are still
     * updated in that case.
     */
    public final void bind(final ReverbOutputCompressionState state, final ReverbEnvironment reverbEnvironment) {
        final boolean enabled = state.enabled;
        // getClass() serves only as a null check and throws before any field is overwritten.
        reverbEnvironment.getClass();
        this.state = state;
        this.environment = reverbEnvironment;
        final boolean interactionEnabled = state.interactionEnabled;
        final ToggleState toggleState = new ToggleState(Objects.requireNonNull(this.getContext().getString(R.string.output_compression)), enabled, interactionEnabled, null);
        final ReverbTheme theme = reverbEnvironment.theme;
        this.toggle.bind(toggleState, theme);
        final NativeExpansionView expansion = this.expansion;
        final NativeExpansionContent content = expansion.getContent();
        CompressionBody body = null;
        if (content instanceof CompressionBody) {
            body = (CompressionBody) content;
        }
        if (body != null) {
            final NativeUiAppearance nativeUiAppearance = theme.appearance;
            final DensityWithConverter density = theme.density;
            final NativeColorScheme nativeColorScheme = theme.palette;
            final NativeDiscreteSliderStyle discreteSlider = nativeUiAppearance.getDiscreteSlider();
            final NativeDiscreteSliderView slider = body.slider;
            final int level = state.level;
            // the slider only reacts to input while the section is on and interactive
            final boolean tapEnabled = enabled && interactionEnabled;
            final float density2 = density.density;
            slider.getClass();
            discreteSlider.getClass();
            final NativeTypographyRole labelRole = discreteSlider.labelRole;
            nativeColorScheme.getClass();
            final int onSurfaceVariant = nativeColorScheme.onSurfaceVariant;
            slider.density = density2;
            final SliderBody sliderBody = slider.body;
            sliderBody.getClass();
            sliderBody.setDensity$app(density2);
            sliderBody.setStyle$app(discreteSlider);
            sliderBody.setPalette$app(nativeColorScheme);
            final ViewGrain grain = sliderBody.getGrain$app();
            final NativeSurfacePreset surfacePreset = nativeColorScheme.surfacePreset;
            // The grain layer is rebound with the preset's foreground grain, or 0 when the palette
            // has no surface preset.
            sliderBody.setGrain$app(Matrix.bindGrainLayer$app(sliderBody, grain, surfacePreset != null ? surfacePreset.getForegroundGrain() : 0.0F));
            final DiscreteSliderModel model = sliderBody.getModel$app();
            // The level is clamped into the model's range; with a range of 0..4, a level of 7
            // becomes 4 and a level of -1 becomes 0.
            model.value = RangesKt.coerceIn(level, (IntRange) model.range);
            // When input is off, dragging is disabled and any pending tap is cancelled, so a
            // gesture already in progress cannot change the level.
            sliderBody.getDrag().setEnabled(tapEnabled);
            if (!tapEnabled) {
                sliderBody.getTap$app().cancel();
            }
            sliderBody.setEnabled(tapEnabled);
            sliderBody.setFocusable(tapEnabled);
            sliderBody.getColorMotion$app().retarget(Arrays.copyOf(sliderBody.targetColors$app(tapEnabled), 4));
            // The body, then the slider, are remeasured and redrawn, because density and style may
            // have changed.
            sliderBody.requestLayout();
            sliderBody.invalidate();
            slider.requestLayout();
            // Both end labels get the slider style's label role and the palette's onSurfaceVariant
            // color, so they always match each other.
            reverbEnvironment.bindParagraphStyle(body.faster, labelRole, onSurfaceVariant);
            reverbEnvironment.bindParagraphStyle(body.smaller, labelRole, onSurfaceVariant);
            final NativeDiscreteSliderLabels labels = body.view;
            labels.getClass();
            labels.density = density.density;
            labels.style = discreteSlider;
            labels.requestLayout();
        }
        // Visibility follows the enabled flag whether or not the body is present.
        expansion.visible(enabled);
        this.requestLayout();
    }

    @Override
    public final void close() {
        // The level callback is cleared before the children are closed, so nothing reaches it
        // through this field afterwards.
        this.onLevelChange = null;
        this.toggle.close();
        this.expansion.close();
    }

    /**
     * Returns null whenever the expansion's content is not a CompressionBody, including when there
     * is no content.
     */
    public final NativeDiscreteSliderView getCurrentSlider() {
        final NativeExpansionContent content = this.expansion.getContent();
        final CompressionBody body;
        if (content instanceof CompressionBody) {
            body = (CompressionBody) content;
        }
        else {
            body = null;
        }
        if (body != null) {
            return body.slider;
        }
        return null;
    }
}
