/*
 * Adapts a control row to a no-argument function whose boxed Boolean result tells whether the
 * requested action ran.
 */
package garravan.ui.components;

import kotlin.jvm.functions.Function0;

public final class NativeControlRowCallback implements Function0 {
    public final byte kind;
    public final NativeControlRow row;

    // Kind 0 activates the row when allowed; any other kind performs a long click.
    @Override
    public final Object invoke() {
        byte kind = this.kind;
        NativeClickableRow nativeClickableRow = this.row;
        switch (kind) {
            case 0:
                boolean activated;
                // When canActivate refuses, the row is not activated and the call yields false.
                if (nativeClickableRow.canActivate$app()) {
                    nativeClickableRow.activateRow();
                    activated = true;
                } else {
                    activated = false;
                }
                return activated;
            default:
                return Boolean.valueOf(nativeClickableRow.performLongClick());
        }
    }

    /**
     * Takes the row first but stores kind first; NativeControlRow creates one instance of kind 0
     * and one of kind 1.
     */
    public NativeControlRowCallback(NativeControlRow nativeControlRow, byte kind) {
        this.kind = kind;
        this.row = nativeControlRow;
    }
}
