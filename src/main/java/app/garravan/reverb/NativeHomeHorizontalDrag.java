/*
 * Holds the settings and state for a horizontal drag: a slop supplier, and callbacks for start
 * offset, horizontal delta, end and cancel. The state machine starts in DOWN with pointerId
 * Long.MIN_VALUE. accumulated and threshold keep the Java default 0, and verifyFinal stays null.
 */
package app.garravan.reverb;

import garravan.ui.geometry.Offset;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NativeHomeHorizontalDrag {
    public enum State {
        DOWN,
        SLOP,
        DRAG,
        WAIT_UP;
    }

    public final Function0<Float> touchSlop;
    public final Function1<Offset, Unit> onStart;
    public final Function1<Float, Unit> onDelta;
    public final Function0<Unit> onEnd;
    public final Function0<Unit> onCancel;
    public State state;
    public long pointerId;
    public float accumulated;
    public float threshold;
    public Long verifyFinal;

    public NativeHomeHorizontalDrag(Function0<Float> touchSlop, Function1<Offset, Unit> onStart, Function1<Float, Unit> onDelta, Function0<Unit> onEnd, Function0<Unit> onCancel) {
        this.touchSlop = touchSlop;
        this.onStart = onStart;
        this.onDelta = onDelta;
        this.onEnd = onEnd;
        this.onCancel = onCancel;
        this.state = State.DOWN;
        this.pointerId = Long.MIN_VALUE;
    }
}
