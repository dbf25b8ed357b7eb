/*
 * Wires a click controller on one view group to a highlight indication drawn in another view group
 * and, optionally, to an animated elevation shadow. The constructor builds four parts: the
 * indication, the optional shadow, a sink and an environment. The sink forwards each press and
 * each hover or focus state first to the ripple and then to the shadow. The environment decides
 * which down events the controller accepts. Elevation tokens returned by the shadow are stored
 * against the interaction token, so release, cancel or state exit can end the matching elevation.
 * The public methods at the end pass the host view's attach, rebinding, measure, focus, cancel and
 * detach events on to the controller, indication and shadow.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import app.garravan.reverb.NativeMainScreenViewLambda11;
import garravan.ui.graphics.Matrix;
import garravan.ui.interaction.view.ButtonElevationInteraction;
import garravan.ui.interaction.view.ButtonElevationToken;
import garravan.ui.interaction.view.FilledButtonElevation;
import garravan.ui.interaction.view.FilledButtonElevationState;
import garravan.ui.interaction.view.NativeClickEnvironment;
import garravan.ui.interaction.view.NativeClickIndication;

import garravan.ui.interaction.view.NativeStateToken;

import garravan.ui.interaction.view.NativePressToken;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.ReverbClickPhaseEndpoint;

import java.util.IdentityHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class OnboardingNativeInteractions {
    public final ReverbRowIndication indication;
    public final ReverbRowIndicationSink ripple;
    public final ViewGroup inputHost;
    public final ViewGroup indicationHost;
    public final ReverbClickController input;
    @androidx.annotation.NonNull
    public final ReverbClickPhaseEndpoint pointerEndpoint;
    public final boolean capsule;
    /**
     * Scratch arrays reused by the ripple's coordinate mapping, so no arrays are allocated per
     * press; nothing else writes them.
     */
    public final int[] inputLocation = new int[2], indicationLocation = new int[2];
    @androidx.annotation.Nullable
    public final FilledButtonElevation shadow;
    // Keyed by both press and state tokens.
    public final IdentityHashMap<Object, ButtonElevationToken> elevationTokens;
    /**
     * Last enabled flag given to bind, seeded from the input host; attached builds its controller
     * binding from this value.
     */
    public boolean enabled;

    public OnboardingNativeInteractions(
            @androidx.annotation.NonNull ViewGroup inputHost,
            @androidx.annotation.NonNull ViewGroup indicationHost,
            boolean capsule,
            boolean prominent,
            @androidx.annotation.Nullable Function1<? super Float, Unit> onElevationChanged,
            @androidx.annotation.NonNull Function0<View> inputRoot
    ) {
        this.inputHost = inputHost;
        this.indicationHost = indicationHost;
        this.capsule = capsule;
        // The duration scale is passed as a supplier, so it is read from the input host's context
        // each time it is invoked rather than captured at construction.
        this.indication = ReverbRowIndication.install(
                indicationHost,
                -16777216,
                () -> ReverbAnimatorDurationScaleKt.reverbAnimatorDurationScale(this.inputHost.getContext())
        );
        FilledButtonElevation resolvedShadow = null;
        // A shadow object exists only when a callback is given and the button is prominent. A
        // non-prominent button with a callback gets the plain host shadow setup instead, and the
        // callback is told once that elevation is 0. In both of those other cases the shadow field
        // stays null.
        if (onElevationChanged != null) {
            boolean shadowEnabled = inputHost.isEnabled();
            if (prominent) {
                resolvedShadow = new FilledButtonElevation(inputHost, shadowEnabled, (Function1) onElevationChanged);
            } else {
                Matrix.configureButtonShadowHost(inputHost);
                onElevationChanged.invoke(0.0f);
            }
        }
        this.shadow = resolvedShadow;
        // Maps a point local to the input host into the indication host's coordinates.
        this.ripple = new ReverbRowIndicationSink(this.indication, (localX, localY, point) -> {
            inputHost.getLocationInWindow(this.inputLocation);
            this.indicationHost.getLocationInWindow(this.indicationLocation);
            // Example: input host at window (100, 200), indication host at (80, 150) and local
            // point (10, 5) give (30, 55). Both locations are re-read on every call, so views that
            // have moved still map correctly.
            point.set(
                    localX + this.inputLocation[0] - this.indicationLocation[0],
                    localY + this.inputLocation[1] - this.indicationLocation[1]
            );
            return Unit.INSTANCE;
        });
        this.elevationTokens = new IdentityHashMap<>();
        // Every callback reaches the ripple before the shadow. When begin returns null nothing is
        // stored, and the later remove then hands null to end.
        NativeClickIndication shadowSink = new NativeClickIndication() {
            @Override public void press(@androidx.annotation.NonNull NativePressToken token) {
                ripple.press(token);
                if (shadow != null) {
                    ButtonElevationToken elevationToken = shadow.begin(ButtonElevationInteraction.PRESS);
                    if (elevationToken != null) {
                        elevationTokens.put(token, elevationToken);
                    }
                }
            }
            @Override public void release(@androidx.annotation.NonNull NativePressToken token) {
                ripple.release(token);
                if (shadow != null) {
                    shadow.end(elevationTokens.remove(token));
                }
            }
            @Override public void cancel(@androidx.annotation.NonNull NativePressToken token) {
                ripple.cancel(token);
                if (shadow != null) {
                    shadow.end(elevationTokens.remove(token));
                }
            }
            @Override public void stateEnter(@androidx.annotation.NonNull NativeStateToken token) {
                ripple.stateEnter(token);
                // Kind ordinal 0 maps to HOVER and ordinal 1 to FOCUS; any other kind returns
                // after the ripple call without touching the shadow.
                int ordinal = token.kind.ordinal();
                ButtonElevationInteraction interaction;
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                        return;
                    }
                    interaction = ButtonElevationInteraction.FOCUS;
                } else {
                    interaction = ButtonElevationInteraction.HOVER;
                }
                if (shadow != null) {
                    ButtonElevationToken elevationToken = shadow.begin(interaction);
                    if (elevationToken != null) {
                        elevationTokens.put(token, elevationToken);
                    }
                }
            }
            @Override public void stateExit(@androidx.annotation.NonNull NativeStateToken token) {
                ripple.stateExit(token);
                if (shadow != null) {
                    shadow.end(elevationTokens.remove(token));
                }
            }
        };
        NativeClickEnvironment environment = new NativeClickEnvironment() {
            @Override public View getNativeInputRoot() {
                return inputRoot.invoke();
            }
            @Override public boolean interestedParent(@androidx.annotation.NonNull MotionEvent event) {
                return false;
            }
            @Override public boolean admitDown(@androidx.annotation.NonNull MotionEvent event) {
                View host = inputHost;
                float density = host.getResources().getDisplayMetrics().density;
                // Capsule radius in dp is half the shorter side converted from pixels, e.g.
                // 300x100 px at density 2 gives 100 / 4 = 25. Non-capsule shapes use radius 0.
                float radius = capsule
                        ? (Math.min(host.getWidth(), host.getHeight()) / (2.0f * density))
                        : 0.0f;
                // Geometry is rebuilt from the current size on every down, so a resized host needs
                // no extra update. Only the first pointer's tool type decides the finger flag.
                return ReverbGroupLayoutKt.reverbGroupGeometry(
                        host.getWidth(), host.getHeight(), density, radius)
                        .acceptsPointer(
                                event.getX(), event.getY(),
                                event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                                getMinimumTouchWidthPx());
            }
            @Override public void longPressOwnershipChanged(boolean owned) {
            }
            @Override public float getMinimumTouchWidthPx() {
                View host = inputHost;
                // Converts 48 dp to pixels, e.g. 132 px at density 2.75. The height minimum reuses
                // this value, so the minimum target is square.
                return host.getResources().getDisplayMetrics().density * 48.0f;
            }
            @Override public float getMinimumTouchHeightPx() {
                return getMinimumTouchWidthPx();
            }
        };
        // The controller is built last because it takes the environment and the sink, and the sink
        // reads the ripple and shadow fields assigned above.
        this.input = new ReverbClickController(inputHost, environment, shadowSink);
        this.pointerEndpoint = new ReverbClickPhaseEndpoint(this.input);
        this.enabled = inputHost.isEnabled();
    }

    public void attached() {
        // The controller is marked attached before it is bound with the stored enabled flag.
        this.input.setAttached(true);
        this.input.bind(new NativeClickBinding(this.inputHost, this.enabled,
                new NativeMainScreenViewLambda11(this, (byte) 1), null, true));
        FilledButtonElevation localShadow = this.shadow;
        if (localShadow != null) {
            FilledButtonElevation.checkMainThread();
            // This block runs only while the shadow is neither closed nor already attached, so a
            // repeated attached call does not redo it.
            if (!localShadow.closed && !localShadow.attached) {
                localShadow.attached = true;
                FilledButtonElevation.checkMainThread();
                // Closed is checked again after the flag is set, before the outline and elevation
                // are refreshed; the frame post runs either way.
                if (!localShadow.closed) {
                    localShadow.host.invalidateOutline();
                    localShadow.applyElevation();
                }
                localShadow.postFrameIfNeeded();
            }
        }
    }

    public void bind(@androidx.annotation.ColorInt int highlight, boolean enabled) {
        this.enabled = enabled;
        FilledButtonElevation localShadow = this.shadow;
        if (localShadow != null) {
            FilledButtonElevation.checkMainThread();
            // The shadow target is reselected with the current animator duration scale only when
            // the enabled flag actually changes, but stateChanged is signalled on every bind that
            // reaches here.
            if (!localShadow.closed) {
                FilledButtonElevationState state = localShadow.state;
                Context context = localShadow.host.getContext();
                float durationScale = ReverbAnimatorDurationScaleKt.reverbAnimatorDurationScale(context);
                if (state.enabled != enabled) {
                    state.enabled = enabled;
                    state.selectTarget(durationScale);
                }
                localShadow.stateChanged();
            }
        }
        this.indication.updateColor(highlight);
        // A fresh binding carrying the new enabled flag is built on each call. It is handed to the
        // controller only after the shadow and highlight colour are updated.
        NativeClickBinding binding = new NativeClickBinding(this.inputHost, enabled,
                new NativeMainScreenViewLambda11(this, (byte) 1), null, true);
        this.input.bind(binding);
    }

    public void measured() {
        View host = this.indicationHost;
        // Gives the indication the density and the indication host's pixel size. Unless the shadow
        // is closed, its outline and elevation are then refreshed for the new size.
        this.indication.onMeasured(host.getResources().getDisplayMetrics().density, host.getWidth(), host.getHeight());
        FilledButtonElevation localShadow = this.shadow;
        if (localShadow != null) {
            FilledButtonElevation.checkMainThread();
            if (!localShadow.closed) {
                localShadow.host.invalidateOutline();
                localShadow.applyElevation();
            }
        }
    }

    public void focusChanged(boolean hasFocus) {
        this.input.focusChanged(hasFocus);
    }

    public void cancel() {
        this.input.cancel();
    }

    public void detached() {
        this.input.detached();
        // Stored elevation tokens are cleared once the controller has detached, so entries from
        // unfinished presses or states are dropped before the shadow detaches.
        this.elevationTokens.clear();
        if (this.shadow != null) {
            this.shadow.detached();
        }
    }
}
