package garravan.ui.components;

import android.view.View;

import app.garravan.reverb.nativeui.HomeClickable;
import app.garravan.reverb.nativeui.ReverbHomeBlobControl;

import kotlin.jvm.functions.Function0;

import garravan.ui.common.SpringFineSeekBinding;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.reverb.ReverbToolbarContentActionView;

/**
 * A click listener shared by many views, where kind decides which type the target is cast to and
 * what runs. The kind must match the target's type, or the cast throws ClassCastException;
 * SheetScrim uses kind 0. Several cases check an enabled state first and do nothing when the view
 * is disabled or no handler is set.
 */
public final class ScrimClickListener implements View.OnClickListener {
    public final byte kind;
    public final Object target;

    public ScrimClickListener(Object obj, byte kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Function0 function0;
        byte kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                ((SheetScrim) obj).action.invoke();
                break;
            case 1:
                ((NativeAnchoredDropdown.Session) obj).userDismiss();
                break;
            case 2:
                NativeClickableRow nativeClickableRow = (NativeClickableRow) obj;
                // A row that can't activate ignores the click.
                if (nativeClickableRow.canActivate$app()) {
                    nativeClickableRow.activateRow();
                }
                break;
            case 3:
                NativeMaterialButtonView nativeMaterialButtonView = (NativeMaterialButtonView) obj;
                if (nativeMaterialButtonView.canActivate()) {
                    nativeMaterialButtonView.getAction$app().invoke();
                }
                break;
            case 4:
                ((NativeSheetDragHandle) obj).action.invoke();
                break;
            case 5:
                // Playback toggles only if a binding exists, is enabled and has a toggle handler;
                // otherwise the click is ignored.
                SpringFineSeekBinding springFineSeekBinding = ((NativeSpringFineSeekView) obj).getBinding$app();
                if (springFineSeekBinding != null) {
                    if (!springFineSeekBinding.getEnabled()) {
                        springFineSeekBinding = null;
                    }
                    if (springFineSeekBinding != null && (function0 = springFineSeekBinding.getOnTogglePlayback()) != null) {
                        function0.invoke();
                    }
                }
                break;
            case 6:
                NativeStandardIconButtonView nativeStandardIconButtonView = (NativeStandardIconButtonView) obj;
                // The enabled state is read from the button's visual, not from the view itself.
                if (nativeStandardIconButtonView.getVisual().isEnabled()) {
                    nativeStandardIconButtonView.currentClick.invoke();
                }
                break;
            case 7:
                // The click handler is looked up at click time and may be null.
                Function0 function03 = ((ReverbToolbarContentActionView) obj).currentClick();
                if (function03 != null) {
                    function03.invoke();
                }
                break;
            case 8:
                NativeTopBarActionLeaf nativeTopBarActionLeaf = (NativeTopBarActionLeaf) obj;
                // Both an enabled state and a non-null handler are required.
                if (nativeTopBarActionLeaf.isEnabled() && (function0 = nativeTopBarActionLeaf.getClick()) != null) {
                    function0.invoke();
                }
                break;
            case 9:
                ((NoiseTileCacheLambda) obj).invoke();
                break;
            case 10:
                ((HomeClickable) obj).getAction().invoke();
                break;
            default:
                ((ReverbHomeBlobControl) obj).getOnActivate().invoke();
                break;
        }
    }
}
