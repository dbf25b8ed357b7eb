/*
 * Single no-argument callback class switched on classId. Case 0 builds the pointer hit layouts of
 * a ReverbHomeControls target and returns them as a new list. Each clickable is wrapped with a
 * click phase node and the control's input coordinates. Any other id performs a click on a
 * SettingsMenuItemView target and returns Unit.
 */
package app.garravan.reverb.nativeui;

import android.view.ViewGroup;

import app.garravan.reverb.NativeClickPhaseNode;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ReverbHomeControls$$ExternalSyntheticLambda6 implements Function0 {
    public final byte classId;
    public final ViewGroup target;

    public ReverbHomeControls$$ExternalSyntheticLambda6(ViewGroup target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // Hit layouts in reverse drawing order: buttons last-to-first, then looping, then one-shot
                Iterable iterablePlus = CollectionsKt.plus(CollectionsKt.asReversed(((ReverbHomeControls) this.target).buttons), CollectionsKt.listOf(new HomeClickable[]{((ReverbHomeControls) this.target).looping, ((ReverbHomeControls) this.target).oneShot}));
                // collectionSizeOrDefault yields the exact count because plus returns a list; with
                // four buttons and two segments the capacity is 6.
                Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterablePlus, 10));
                Iterator it = iterablePlus.iterator();
                while (it.hasNext()) {
                    HomeClickable homeClickable = (HomeClickable) it.next();
                    // Coordinates are read from the target once per child, at the moment this list
                    // is built, and are kept by each hit layout.
                    NativeWindowPointerCoordinates nativeWindowPointerCoordinates = ((ReverbHomeControls) this.target).getInputCoordinates();
                    // These getClass calls act only as null checks: a null clickable or
                    // coordinates object throws NullPointerException before any node is created.
                    homeClickable.getClass();
                    nativeWindowPointerCoordinates.getClass();
                    // Every child gets its own click phase node, built on its own native click
                    // endpoint; like the clickable itself, the node never lets a parent take the gesture.
                    arrayList.add(new HomeClickableHitLayout(new NativeClickPhaseNode(homeClickable, homeClickable.getNativeClickEndpoint(), change -> false), homeClickable, nativeWindowPointerCoordinates));
                }
                return arrayList;
            default:
                ((SettingsMenuItemView) this.target).performClick();
                return Unit.INSTANCE;
        }
    }
}
