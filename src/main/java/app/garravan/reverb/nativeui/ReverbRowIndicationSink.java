/*
 * Turns press and hover/focus notifications into commands and state changes on a
 * ReverbRowIndication. Press coordinates go through mapPressPosition into a shared point and
 * become a Press command, while release and cancel both send End. Commands are applied at once if
 * the foreground is measured and queued otherwise. Each entered state is recorded under its
 * incoming token, so the matching exit removes exactly the entry it added.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.interaction.view.NativeClickIndication;

import garravan.ui.interaction.view.NativeStateToken;

import garravan.ui.interaction.view.NativePressToken;

import android.graphics.PointF;


import java.util.IdentityHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ReverbRowIndicationSink implements NativeClickIndication {
    public final ReverbRowIndication foreground;
    /**
     * Keyed by identity, so two equal but distinct tokens are tracked separately.
     */
    public final IdentityHashMap<NativeStateToken, ReverbRowIndication.StateToken> states =
            new IdentityHashMap<>();
    public final Function3<Float, Float, PointF, Unit> mapPressPosition;
    /**
     * Scratch point overwritten on every press; the Press command takes its x and y as floats when
     * it is built.
     */
    public final PointF position = new PointF();

    public ReverbRowIndicationSink(ReverbRowIndication foreground,
            Function3<Float, Float, PointF, Unit> mapPressPosition) {
        this.foreground = foreground;
        this.mapPressPosition = mapPressPosition;
    }

    @Override
    public void press(NativePressToken token) {
        Float x = token.x;
        Float y = token.y;
        mapPressPosition.invoke(x, y, position);
        command(new ReverbRowIndication.PressCommand.Press(position.x, position.y));
    }

    @Override
    public void release(NativePressToken token) {
        command(ReverbRowIndication.PressCommand.End.INSTANCE);
    }

    @Override
    public void cancel(NativePressToken token) {
        command(ReverbRowIndication.PressCommand.End.INSTANCE);
    }

    @Override
    public void stateEnter(NativeStateToken token) {
        ReverbRowIndication.StateKind kind;
        // Ordinal 0 maps to hover and 1 to focus; any other kind calls the helper and returns
        // without touching the state set.
        switch (token.kind.ordinal()) {
            case 0:
                kind = ReverbRowIndication.StateKind.HOVER;
                break;
            case 1:
                kind = ReverbRowIndication.StateKind.FOCUS;
                break;
            default:
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return;
        }
        ReverbRowIndication.StateToken entered = new ReverbRowIndication.StateToken(kind);
        foreground.states.add(entered);
        foreground.updateState();
        states.put(token, entered);
    }

    @Override
    public void stateExit(NativeStateToken token) {
        ReverbRowIndication.StateToken state = states.remove(token);
        // An exit with no recorded enter is ignored.
        if (state == null) return;
        foreground.states.remove(state);
        foreground.updateState();
    }

    // Presses arriving before the foreground is measured are queued.
    private void command(ReverbRowIndication.PressCommand command) {
        if (foreground.measured) {
            foreground.applyPress(command);
            return;
        }
        foreground.pendingPresses.add(command);
    }
}
