/*
 * Wires a native Material button's touch, hover and focus handling to a ripple indication and,
 * optionally, an animated elevation shadow. The constructor builds the indication on the
 * indication host and decides whether a shadow exists. It then gives a ViewClickController a sink
 * that routes press and state events to the ripple alone, or through
 * NativeMaterialButtonInput$sink$1 to both ripple and shadow. bind is the per-update entry point:
 * it refreshes the enabled flag, shadow state and indication colour, then rebinds the controller.
 */
package garravan.ui.components;

import garravan.ui.common.SlotHolder4;

import java.util.IdentityHashMap;

import kotlin.Unit;
import garravan.ui.common.MergedLambda0;
import kotlin.jvm.functions.Function0;

import garravan.ui.graphics.Matrix;
import garravan.ui.input.phase.ViewClickPhaseEndpoint;
import garravan.ui.interaction.view.FilledButtonElevation;
import garravan.ui.interaction.view.FilledButtonElevationState;
import garravan.ui.interaction.view.NativeClickBinding;
import garravan.ui.interaction.view.NativeClickIndication;
import garravan.ui.interaction.view.RowIndication;
import garravan.ui.interaction.view.ViewClickController;

/**
 * Input owner of a native Material button.
 *
 * <p>Pointer, hover and focus input drive the ripple indication and, for an
 * elevated button without a declared radius, the elevation shadow as well.
 */
public final class NativeMaterialButtonInput {
    public final NativeMaterialButtonView inputHost;
    public final NativeMaterialButtonContent indicationHost;
    public Float radiusDp;
    public final int minimumTouchTargetDp;
    public final NativeButtonInputPolicy policy;
    public final RowIndication indication;
    public final FilledButtonElevation shadow;
    public final SlotHolder4 ripple;
    public final ViewClickController input;
    public final ViewClickPhaseEndpoint pointerEndpoint;
    /**
     * Maps each active press or state token to the shadow token it began, so the matching end
     * stops the right interaction; null exactly when shadow is null.
     */
    public final IdentityHashMap elevationTokens;
    public final int[] inputLocation = new int[2];
    public final int[] indicationLocation = new int[2];

    public boolean enabled;
    public final Function0 click;

    public NativeMaterialButtonInput(
            NativeMaterialButtonView inputHost,
            NativeMaterialButtonContent indicationHost,
            Float radiusDp,
            int minimumTouchTargetDp,
            boolean elevated,
            NativeButtonInputPolicy policy,
            kotlin.jvm.functions.Function1<Float, kotlin.Unit> elevation) {
        this.inputHost = inputHost;
        this.indicationHost = indicationHost;
        this.radiusDp = radiusDp;
        this.minimumTouchTargetDp = minimumTouchTargetDp;
        this.policy = policy;
        // The duration scale is passed as a supplier that reads the host's context, not as a fixed
        // number.
        indication = Matrix.install$app(
                indicationHost,
                0xFF000000,
                () -> Matrix.readCachedAnimatorDurationScale(inputHost.getContext()));
        Float declaredRadius = radiusDp;
        // A declared radius skips the shadow entirely and never invokes the elevation callback.
        // Without one, elevated buttons get an animated shadow, and flat ones get their shadow
        // host configured and elevation set to 0 once.
        if (declaredRadius == null) {
            if (elevated) {
                this.shadow = new FilledButtonElevation(inputHost, inputHost.isEnabled(), elevation);
            } else {
                Matrix.configureButtonShadowHost(inputHost);
                elevation.invoke(0.0f);
                this.shadow = null;
            }
        } else {
            this.shadow = null;
        }
        ripple = new SlotHolder4(
                indication,
                new NativeChip$$ExternalSyntheticLambda4(this, (byte) 8));
        elevationTokens = shadow == null ? null : new IdentityHashMap<>();
        // The sink's press and state methods dereference shadow and elevationTokens, so it becomes
        // the indication only when both exist; otherwise the ripple receives events directly.
        NativeClickIndication indicationSink = shadow == null || elevationTokens == null ?
                ripple : new NativeMaterialButtonInput$sink$1(this);
        // The environment sink only reads host metrics and policy and never touches the shadow, so
        // it is used even without one.
        input = new ViewClickController(
                inputHost,
                new NativeMaterialButtonInput$sink$1(this),
                indicationSink);
        pointerEndpoint = new ViewClickPhaseEndpoint(input);
        enabled = inputHost.isEnabled();
        this.click = () -> {
            inputHost.performClick();
            return Unit.INSTANCE;
        };
    }

    public final void bind(int color, boolean enabled) {
        this.enabled = enabled;
        FilledButtonElevation elevation = shadow;
        if (elevation != null) {
            // With a shadow, bind must run on the main thread; a closed shadow is skipped.
            FilledButtonElevation.checkMainThread();
            if (!elevation.closed) {
                FilledButtonElevationState state = elevation.state;
                float scale = Matrix.readCachedAnimatorDurationScale(elevation.host.getContext());
                // The shadow retargets only when enabled actually flips, while stateChanged runs
                // on every bind.
                if (state.enabled != enabled) {
                    state.enabled = enabled;
                    state.selectTarget(scale);
                }
                elevation.stateChanged();
            }
        }
        indication.updateColor(color);
        bindInput();
    }

    public final void bindInput() {
        Function0 key = policy.revisionKey;
        // The policy's revision key identifies the binding when present, otherwise the host view
        // does; a key returning null binds null to the controller.
        Object revision = key == null ? inputHost : key.invoke();
        NativeClickBinding binding = revision == null ? null :
                new NativeClickBinding(revision, enabled, click, null, null);
        input.bind(binding);
    }
}
