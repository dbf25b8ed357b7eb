/*
 * A single Function0 whose behaviour is picked by the kind byte that ReverbHomeControls sets when
 * it creates each instance. Kinds 0 and 2 to 6 forward a press to the controls' currentActions and
 * return Unit. Kind 1 copies two colours from the colour transition onto the fill and the border.
 * Any other kind builds the list of hit layouts, one per button and segment, that backs the
 * controls' lazy pointer children.
 */
package garravan.ui.reverb.home;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.reverb.IncidentsAdapter$$ExternalSyntheticLambda0;

public final class ReverbHomeControlsCallback implements Function0 {
    public final ReverbHomeControls controls;
    /**
     * Only the values 0 to 6 have their own case; every other value falls to the layout builder.
     */
    public final byte kind;

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = 0;
        ReverbHomeControls reverbHomeControls = this.controls;
        switch (this.kind) {
            case 0:
                // Reading currentActions on each press means a bundle set after construction is
                // picked up; while it is null the press is dropped.
                ReverbHomeActions reverbHomeActions = reverbHomeControls.currentActions;
                if (reverbHomeActions != null) {
                    reverbHomeActions.selectBuffer.invoke(reverbHomeControls.oneShotSlot);
                }
                return unit;
            case 1:
                ViewColorTransition colorTransition = reverbHomeControls.colors;
                if (colorTransition != null) {
                    // Index 0 goes to the fill and index 1 to the border; a null transition
                    // changes nothing.
                    int color = colorTransition.color(0);
                    int color2 = colorTransition.color(1);
                    reverbHomeControls.fill.setColor(color);
                    // The range is published after the new fill colour is set and before the
                    // border changes, and invalidate then redraws with both.
                    reverbHomeControls.publishSurfaceRange();
                    reverbHomeControls.displayedBorder = color2;
                    reverbHomeControls.invalidate();
                }
                return unit;
            case 2:
                ReverbHomeActions reverbHomeActions2 = reverbHomeControls.currentActions;
                if (reverbHomeActions2 != null) {
                    reverbHomeActions2.selectBuffer.invoke(reverbHomeControls.loopingSlot);
                }
                return unit;
            case 3:
                ReverbHomeActions reverbHomeActions3 = reverbHomeControls.currentActions;
                if (reverbHomeActions3 != null) {
                    // The export and clear callbacks act on the current selectedBuffer, not on a
                    // fixed slot.
                    reverbHomeActions3.exportFull.invoke(reverbHomeControls.selectedBuffer);
                }
                return unit;
            case 4:
                ReverbHomeActions reverbHomeActions4 = reverbHomeControls.currentActions;
                if (reverbHomeActions4 != null) {
                    reverbHomeActions4.exportCustom.invoke(reverbHomeControls.selectedBuffer);
                }
                return unit;
            case 5:
                ReverbHomeActions reverbHomeActions5 = reverbHomeControls.currentActions;
                if (reverbHomeActions5 != null) {
                    reverbHomeActions5.clearBuffer.invoke(reverbHomeControls.selectedBuffer);
                }
                return unit;
            case 6:
                ReverbHomeActions reverbHomeActions6 = reverbHomeControls.currentActions;
                if (reverbHomeActions6 != null) {
                    // openLibrary takes no argument.
                    reverbHomeActions6.openLibrary.invoke();
                }
                return unit;
            default:
                // Hit order: actions last to first, then looping, then one-shot.
                List list = CollectionsKt.plus(
                    CollectionsKt.asReversed(reverbHomeControls.buttons),
                    CollectionsKt.listOf(new HomeBufferSegment[]{reverbHomeControls.looping, reverbHomeControls.oneShot})
                );
                List list2 = list;
                // Example: buttons [Save, ExportRange, Delete, Library] give the order [Library,
                // Delete, ExportRange, Save, looping, oneShot]. The list is pre-sized to that
                // collection's size, or 10 when the size is not known.
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                int size = list2.size();
                while (i < size) {
                    Object obj = list2.get(i);
                    i++;
                    // Every button and segment must be a HomeClickable, or this cast throws
                    // ClassCastException.
                    HomeClickable clickable = (HomeClickable) obj;
                    NativeWindowPointerCoordinates inputCoordinates = reverbHomeControls.getInputCoordinates();
                    // Each node wraps the clickable together with its click endpoint, and every
                    // node gets its own IncidentsAdapter$$ExternalSyntheticLambda0 with byte 7.
                    NativeClickPhaseNode node = new NativeClickPhaseNode(clickable,
                            clickable.getNativeClickEndpoint(),
                            new IncidentsAdapter$$ExternalSyntheticLambda0((byte) 7));
                    arrayList.add(new HomeClickable$hitLayout$1(node, clickable, inputCoordinates));
                }
                // The list keeps the order given above.
                return arrayList;
        }
    }

    public ReverbHomeControlsCallback(ReverbHomeControls reverbHomeControls, byte b) {
        this.kind = b;
        this.controls = reverbHomeControls;
    }
}
