/*
 * One Function0 class serves three roles, picked by the tag byte given at construction. Tag 0 runs
 * the owner's cancel action, tag 1 runs its save action, and any other value returns the owner's
 * revision string. Each call reads the owner's field afresh, so replacing or clearing an action
 * takes effect at once.
 */
package garravan.ui.reverb;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerTrimButtons$$ExternalSyntheticLambda0 implements Function0 {
    public final PlayerTrimButtons f$0;
    public final byte $classId;

    public /* synthetic */
    PlayerTrimButtons$$ExternalSyntheticLambda0(PlayerTrimButtons buttons, byte b) {
        this.$classId = b;
        this.f$0 = buttons;
    }

    @Override
    public final Object invoke() {
        byte b = this.$classId;
        Unit unit = Unit.INSTANCE;
        PlayerTrimButtons buttons = this.f$0;
        switch (b) {
            case 0:
                kotlin.jvm.functions.Function0<?> cancelAction = buttons.cancelAction;
                if (cancelAction != null) {
                    cancelAction.invoke();
                }
                // Returns Unit whether or not an action was set.
                return unit;
            case 1:
                kotlin.jvm.functions.Function0<?> saveAction = buttons.saveAction;
                if (saveAction != null) {
                    saveAction.invoke();
                }
                return unit;
            default:
                return buttons.revision;
        }
    }
}
