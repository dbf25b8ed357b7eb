/*
 * A Function0 bound to a SheetScrim whose kind picks the action: 0 creates the scrim's colour
 * transition, 1 clicks the scrim, and any other value copies the transition's current colour into
 * the scrim and redraws.
 */
package garravan.ui.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;

public final class SheetScrimCallback implements Function0 {
    public final byte kind;
    public final SheetScrim scrim;

    public SheetScrimCallback(SheetScrim sheetScrim, byte kind) {
        this.kind = kind;
        this.scrim = sheetScrim;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        Unit unit = Unit.INSTANCE;
        SheetScrim sheetScrim = this.scrim;
        switch (kind) {
            case 0:
                // The transition gets a kind-2 callback, which calls refreshSourceColor.
                return new ViewColorTransition(sheetScrim, new int[]{sheetScrim.sourceColor}, new SheetScrimCallback(sheetScrim, (byte) 2), null);
            case 1:
                sheetScrim.performClick();
                break;
            default:
                SheetScrim.refreshSourceColor(sheetScrim);
                break;
        }
        return unit;
    }
}
