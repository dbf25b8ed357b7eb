/*
 * Callback object a ViewClickController uses for one button. As environment, it answers hit tests
 * and minimum touch sizes from the host's metrics and the owner's policy. As indication, it fans
 * each press, hover or focus event out to the ripple and the elevation shadow. Shadow tokens live
 * in the owner's elevationTokens, keyed by the controller's token: they are put on begin and
 * removed on end, so every end reaches the interaction its begin started.
 */
package garravan.ui.components;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.common.SlotHolder4;

import kotlin.jvm.functions.Function0;

import garravan.ui.geometry.RoundedGroupGeometry;
import garravan.ui.graphics.Matrix;
import garravan.ui.interaction.view.ButtonElevationInteraction;
import garravan.ui.interaction.view.ButtonElevationToken;
import garravan.ui.interaction.view.NativeClickEnvironment;
import garravan.ui.interaction.view.NativeClickIndication;
import garravan.ui.interaction.view.NativePressToken;
import garravan.ui.interaction.view.NativeStateToken;
import garravan.ui.interaction.view.RowIndication;

public final class NativeMaterialButtonInput$sink$1 implements NativeClickEnvironment, NativeClickIndication {
    public final NativeMaterialButtonInput owner;

    public NativeMaterialButtonInput$sink$1(NativeMaterialButtonInput owner) {
        this.owner = owner;
    }

    @Override
    public final boolean admitDown(MotionEvent event) {
        NativeMaterialButtonInput owner = this.owner;
        View view = owner.inputHost;
        float density = view.getResources().getDisplayMetrics().density;
        Float radiusDp = owner.radiusDp;
        // Without a declared radius the corner radius is half the shorter side in dp: a 300×120 px
        // view at density 3 gives 120 / 6 = 20 dp, a fully rounded end.
        float radius = radiusDp != null ? radiusDp.floatValue() :
                Math.min(view.getWidth(), view.getHeight()) / (density * 2.0f);
        RoundedGroupGeometry geometry = Matrix.roundedGroupGeometry(view.getWidth(), view.getHeight(),
                density, radius, 1.0f);
        // Tool type 1 is MotionEvent.TOOL_TYPE_FINGER.
        boolean fingerDown = event.getToolType(0) == 1;
        if (fingerDown) {
            view.getParent();
        }
        // The hit test is left to the rounded geometry, which also receives whether the pointer is
        // a finger and the minimum touch size in px.
        return geometry.acceptsPointer(event.getX(), event.getY(), fingerDown,
                (float) getMinimumTouchWidthPx());
    }

    @Override
    public final void cancel(NativePressToken token) {
        NativeMaterialButtonInput owner = this.owner;
        SlotHolder4 ripple = owner.ripple;
        RowIndication metadataList = (RowIndication) ripple.mMetadataList;
        // Before the indication is measured the end command is queued in pendingPresses instead of
        // applied, so an end arriving before layout is not lost.
        if (metadataList.getMeasured$app()) {
            metadataList.applyPress$app(RowIndication.PressCommand.End.INSTANCE);
        } else {
            metadataList.getPendingPresses$app().add(RowIndication.PressCommand.End.INSTANCE);
        }
        // remove returns null when no shadow token was stored for this press, and that null is
        // passed on to end.
        owner.shadow.end((ButtonElevationToken) owner.elevationTokens.remove(token));
    }

    @Override
    public final float getMinimumTouchHeightPx() {
        // Height reuses the width, so the minimum target is square.
        return getMinimumTouchWidthPx();
    }

    @Override
    public final float getMinimumTouchWidthPx() {
        NativeMaterialButtonInput owner = this.owner;
        // Converts dp to px: 48 dp at density 2.75 gives 132 px.
        return (float) owner.minimumTouchTargetDp * owner.inputHost.getResources().getDisplayMetrics().density;
    }

    @Override
    public final View getNativeInputRoot() {
        Function0 root = this.owner.policy.inputRoot;
        // Null when the policy supplies no input root.
        return root != null ? (View) root.invoke() : null;
    }

    @Override
    public final boolean interestedParent(MotionEvent event) {
        // Answers from the policy flag alone, whatever the event.
        return this.owner.policy.delayPressForParent;
    }

    @Override
    public final void isWithinStandaloneFingerTarget() {
        this.owner.inputHost.getParent();
    }

    @Override
    public final void longPressOwnershipChanged(boolean owned) {
    }

    @Override
    public final void press(NativePressToken token) {
        NativeMaterialButtonInput owner = this.owner;
        owner.ripple.press(token);
        // begin may return null; only a non-null token is recorded, so the later end then receives
        // null from the map.
        ButtonElevationToken shadow = owner.shadow.begin(ButtonElevationInteraction.PRESS);
        if (shadow != null) {
            owner.elevationTokens.put(token, shadow);
        }
    }

    @Override
    public final void release(NativePressToken token) {
        // Ends a press exactly as cancel does, on both ripple and shadow.
        NativeMaterialButtonInput owner = this.owner;
        SlotHolder4 ripple = owner.ripple;
        RowIndication metadataList = (RowIndication) ripple.mMetadataList;
        if (metadataList.getMeasured$app()) {
            metadataList.applyPress$app(RowIndication.PressCommand.End.INSTANCE);
        } else {
            metadataList.getPendingPresses$app().add(RowIndication.PressCommand.End.INSTANCE);
        }
        owner.shadow.end((ButtonElevationToken) owner.elevationTokens.remove(token));
    }

    @Override
    public final void stateEnter(NativeStateToken token) {
        NativeMaterialButtonInput owner = this.owner;
        owner.ripple.stateEnter(token);
        // Kind ordinal 0 maps to HOVER and 1 to FOCUS; any other kind stops after the ripple
        // without beginning a shadow interaction.
        int i = token.kind.ordinal();
        ButtonElevationInteraction interaction;
        if (i != 0) {
            if (i != 1) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return;
            }
            interaction = ButtonElevationInteraction.FOCUS;
        } else {
            interaction = ButtonElevationInteraction.HOVER;
        }
        ButtonElevationToken shadow = owner.shadow.begin(interaction);
        if (shadow != null) {
            owner.elevationTokens.put(token, shadow);
        }
    }

    @Override
    public final void stateExit(NativeStateToken token) {
        NativeMaterialButtonInput owner = this.owner;
        owner.ripple.stateExit(token);
        // Ripple exit runs first, then the shadow token begun by stateEnter is removed and ended.
        owner.shadow.end((ButtonElevationToken) owner.elevationTokens.remove(token));
    }
}
