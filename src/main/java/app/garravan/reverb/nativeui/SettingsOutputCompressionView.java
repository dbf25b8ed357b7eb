/*
 * Stacks a toggle row above an expansion whose content is a compression body with a slider and two
 * captions, built by a factory the expansion invokes. The constructor wires both children from the
 * initial state. bind() later pushes a new state into the row and, only if the body already
 * exists, into its slider and captions, then shows or hides the expansion to match the toggle.
 * Level changes from the body pass through onLevelChangeSafe, so once close() clears the callback
 * they are dropped.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeExpansionView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import java.util.Objects;

import kotlin.Unit;
import garravan.ui.components.NativeChoicesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.CoroutineScope;

public final class SettingsOutputCompressionView extends ViewGroup implements AutoCloseable {
    public final SettingsToggleRowView row;
    public final NativeExpansionView expansion;
    public ReverbViewEnvironment environment;
    public final Function1<? super Boolean, Unit> parentInterested;
    /**
     * Mutable so close() can null it; read only through onLevelChangeSafe.
     */
    public Function1<? super Integer, Unit> onLevelChange;
    public SettingsOutputCompressionState state;

    public SettingsOutputCompressionView(
            Context context,
            SettingsOutputCompressionState state,
            ReverbViewEnvironment environment,
            Function0 onToggle,
            CoroutineScope coroutineScope,
            Function1<? super Boolean, Unit> parentInterested,
            Function1<? super Boolean, Unit> onToggleChange,
            Function1<? super Integer, Unit> onLevelChange
    ) {
        super(context);
        // Fails fast with a NullPointerException before any child view is created.
        this.environment = Objects.requireNonNull(environment);
        this.parentInterested = parentInterested;
        this.onLevelChange = onLevelChange;
        this.state = state;
        row = new SettingsToggleRowView(
                context,
                Objects.requireNonNull(context.getString(R.string.output_compression)),
                state.enabled,
                state.interactionEnabled,
                this.environment,
                onToggle,
                true,
                onToggleChange
        );
        // The factory reads this.state and this.environment when it runs rather than capturing
        // constructor arguments, so a body built after a bind() picks up the latest values.
        expansion = new NativeExpansionView(
                context,
                state.enabled,
                coroutineScope,
                false,
                () -> new CompressionBody(
                        context,
                        this.state,
                        this.environment,
                        this.parentInterested,
                        level -> {
                            // Routed through the null-checked wrapper rather than the field
                            // directly, so a body outliving close() cannot reach a released
                            // callback.
                            onLevelChangeSafe((Integer) level);
                            return Unit.INSTANCE;
                        }
                )
        );
        // The container itself is skipped by accessibility services; its row and expansion remain
        // individually reachable.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(row);
        addView(expansion);
    }

    public void bind(SettingsOutputCompressionState state, ReverbViewEnvironment environment) {
        // Checked before any field is assigned, so a null environment leaves the view's state
        // unchanged.
        environment = Objects.requireNonNull(environment);
        this.state = state;
        this.environment = environment;
        boolean enabled = state.enabled;
        boolean interactionEnabled = state.interactionEnabled;
        row.bind(enabled, interactionEnabled, environment);
        // When no CompressionBody is present, cur stays null and only the row and the expansion's
        // visibility are updated below.
        SettingsExpansionContent content = (SettingsExpansionContent) expansion.getContent();
        Object cur = null;
        if (content instanceof CompressionBody) {
            cur = content;
        }
        CompressionBody body = (CompressionBody) cur;
        if (body != null) {
            int onSurfaceVariant = environment.getPalette().onSurfaceVariant;
            body.environment = environment;
            CompressionSliderView slider = body.slider;
            // The slider accepts input only when compression is on and interaction is allowed;
            // either flag false disables it.
            boolean sliderEnabled = enabled && interactionEnabled;
            slider.environment = environment;
            SliderBody sliderBody = slider.body;
            sliderBody.setEnvironment(environment);
            CompressionSliderModel model = sliderBody.getModel$app();
            // Clamps the incoming level into the model's range, e.g. a level of 15 against a range
            // of 0..10 becomes 10.
            model.value = RangesKt.coerceIn(state.level, model.range);
            sliderBody.getDrag$app().setEnabled(sliderEnabled);
            // A disabled slider also has any pending tap on it cancelled.
            if (!sliderEnabled) {
                sliderBody.getTap$app().cancel();
            }
            sliderBody.setEnabled(sliderEnabled);
            sliderBody.setFocusable(sliderEnabled);
            // Layout and redraw are requested on the slider body and its parent so the new value
            // and enabled look take effect.
            sliderBody.requestLayout();
            sliderBody.invalidate();
            slider.requestLayout();
            environment.bindParagraphStyle(body.faster, ReverbTextRole.BODY_SMALL, onSurfaceVariant);
            environment.bindParagraphStyle(body.smaller, ReverbTextRole.BODY_SMALL, onSurfaceVariant);
            body.requestLayout();
        }
        // Visibility follows the toggle even when the body has not been created yet.
        expansion.visible(enabled);
        requestLayout();
    }

    @Override
    public void close() {
        // Cleared first so level changes arriving while the children close are ignored.
        onLevelChange = null;
        row.close();
        expansion.close();
    }

    private void onLevelChangeSafe(int level) {
        // Read once into a local so the null check and the call see the same reference.
        Function1<? super Integer, Unit> location = onLevelChange;
        if (location == null) {
            return;
        }
        location.invoke(level);
    }

    /**
     * Returns null until the expansion has produced a CompressionBody.
     */
    public final CompressionSliderView getCurrentSlider() {
        SettingsExpansionContent content = (SettingsExpansionContent) expansion.getContent();
        Object cur = null;
        if (content instanceof CompressionBody) {
            cur = content;
        }
        CompressionBody body = (CompressionBody) cur;
        if (body != null) {
            return body.slider;
        }
        return null;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        // The row takes the full width at the top; the expansion starts directly beneath it.
        row.layout(0, 0, getWidth(), row.getMeasuredHeight());
        // The expansion may be narrower than the view, so in right-to-left layouts it is pushed
        // against the right edge.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            x = getWidth() - expansion.getMeasuredWidth();
        }
        int y = row.getMeasuredHeight();
        expansion.layout(x, y, x + expansion.getMeasuredWidth(), y + expansion.getMeasuredHeight());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The row gets exactly the available width and an unspecified height; the expansion gets
        // at most that width.
        row.measure(NativeChoicesKt.exact(width), View.MeasureSpec.makeMeasureSpec(0, 0));
        expansion.measure(NativeChoicesKt.atMost(width), View.MeasureSpec.makeMeasureSpec(0, 0));
        // Height is the sum of both children, e.g. a 56 px row and 120 px expansion request 176
        // px, which resolveSize then fits to the parent's spec.
        setMeasuredDimension(
                View.resolveSize(width, widthMeasureSpec),
                View.resolveSize(
                        row.getMeasuredHeight() + expansion.getMeasuredHeight(),
                        heightMeasureSpec
                )
        );
    }
}
