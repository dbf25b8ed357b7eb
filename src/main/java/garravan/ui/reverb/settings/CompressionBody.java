/*
 * Expandable body for the compression setting: a discrete slider flanked by two labels, wrapped in
 * a NativeDiscreteSliderLabels container that getView returns. The constructor reads colours,
 * density and slider appearance from the environment's theme. It builds the slider and the two
 * label paragraphs first, then the container that receives them. close releases the slider, the
 * only part given a close call here.
 */
package garravan.ui.reverb.settings;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.garravan.reverb.R;

import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeDiscreteSliderLabels;
import garravan.ui.components.NativeDiscreteSliderView;
import garravan.ui.components.NativeExpansionContent;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbSheetButtonLambda3;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class CompressionBody implements NativeExpansionContent {

    @NonNull
    public final NativeDiscreteSliderLabels view;

    @NonNull
    public final NativeDiscreteSliderView slider;

    @NonNull
    public final ParagraphView faster;

    @NonNull
    public final ParagraphView smaller;

    public CompressionBody(
        @NonNull final Context context,
        @NonNull final ReverbOutputCompressionState state,
        @NonNull final ReverbEnvironment environment,
        @NonNull final Function1 emit,
        @NonNull final ReverbSheetButtonLambda3 onLevelTransaction
    ) {
        final ReverbTheme theme = environment.theme;
        // These casts throw ClassCastException if the theme holds other implementations.
        final NativeColorScheme palette = theme.palette;
        final DensityWithConverter density = theme.density;
        final NativeUiAppearance appearance = theme.appearance;
        // Starts at state.level and is interactive only when state.enabled and
        // state.interactionEnabled are both true. emit and onLevelTransaction are forwarded to the
        // slider unchanged.
        this.slider = new NativeDiscreteSliderView(
            context,
            state.level,
            state.enabled && state.interactionEnabled,
            density.density,
            appearance.getDiscreteSlider(),
            theme.palette,
            context.getString(R.string.compression_level),
            emit,
            onLevelTransaction
        );
        // Both labels use the slider label role and onSurfaceVariant, so they differ only in their
        // string resources.
        this.faster = environment.paragraph(
            context,
            context.getString(R.string.compression_faster),
            appearance.getDiscreteSlider().labelRole,
            palette.onSurfaceVariant
        );
        this.smaller = environment.paragraph(
            context,
            context.getString(R.string.compression_smaller),
            appearance.getDiscreteSlider().labelRole,
            palette.onSurfaceVariant
        );
        // Must come last, because it takes the slider and both labels already built.
        this.view = new NativeDiscreteSliderLabels(
            context,
            this.slider,
            this.faster,
            this.smaller,
            density.density,
            appearance.getDiscreteSlider()
        );
    }

    @Override
    @NonNull
    public View getView() {
        return this.view;
    }

    @Override
    public void close() {
        this.slider.close();
    }
}
