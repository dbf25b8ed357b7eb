/*
 * Gesture contract: run a block while performing, run one when finishing, or cancel.
 */
package garravan.ui.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface UiInputGesture {
    boolean perform(Function0<Unit> block);
    boolean finish(Function0<Unit> block);
    void cancel();
}
