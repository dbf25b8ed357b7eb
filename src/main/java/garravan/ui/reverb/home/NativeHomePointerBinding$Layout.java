/*
 * A per-view hit layout handed out by NativeHomePointerBinding. It exposes the view's pointer
 * nodes, its placement, an optional custom hit shape, and its children topmost first, each
 * resolved through layoutFor so they come from the same cache. Sizes are packed as two floats in
 * one long, width in the high 32 bits. The home view's nodes come from the binding and switch with
 * gestureEnabled. Any other view has one click node if it implements NativeClickPhaseHost and none
 * otherwise, created once here.
 */
package garravan.ui.reverb.home;

import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.NativeMainScreenView$$ExternalSyntheticLambda8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;

import garravan.ui.input.phase.NativeClickPhaseHost;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativePointerLayerShape;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.reverb.IncidentsAdapter$$ExternalSyntheticLambda0;

public final class NativeHomePointerBinding$Layout implements NativeViewPointerHitLayout {
    public final NativeHomePointerBinding binding;
    public final List clickNodes;
    public final View view;

    public NativeHomePointerBinding$Layout(NativeHomePointerBinding nativeHomePointerBinding, View view) {
        this.binding = nativeHomePointerBinding;
        this.view = view;
        NativeClickPhaseHost clickHost = view instanceof NativeClickPhaseHost ? (NativeClickPhaseHost) view : null;
        this.clickNodes = clickHost != null ? CollectionsKt.listOf(new NativeClickPhaseNode(view,
                clickHost.getNativeClickEndpoint(),
                        new IncidentsAdapter$$ExternalSyntheticLambda0((byte) 8))) : EmptyList.INSTANCE;
    }

    @Override
    public final List getNodes() {
        View view = this.view;
        NativeHomePointerBinding nativeHomePointerBinding = this.binding;
        // Only the home view's node list changes over time; every other view returns its fixed
        // list.
        if (view != nativeHomePointerBinding.home) {
            return this.clickNodes;
        }
        return ((Boolean) nativeHomePointerBinding.gestureEnabled.invoke()).booleanValue() ?
                nativeHomePointerBinding.enabledHomeNodes : nativeHomePointerBinding.disabledHomeNodes;
    }

    @Override
    public final boolean getPlaced() {
        // 0 is View.VISIBLE, so an invisible, gone or detached view counts as unplaced.
        return this.view.isAttachedToWindow() && this.view.getVisibility() == 0;
    }

    @Override
    public final boolean withinLayerBounds_szfHCVE(long position) {
        View view = this.view;
        NativePointerLayerShape layerShape = view instanceof NativePointerLayerShape ? (NativePointerLayerShape) view : null;
        if (layerShape == null) {
            // A view without a custom layer shape accepts every position passed in.
            return true;
        }
        // The position packs x's float bits in the high 32 bits and y's in the low 32 bits.
        return layerShape.containsPointerLayer(Float.intBitsToFloat((int) (position >> 32)), Float.intBitsToFloat((int) (4294967295L & position)));
    }

    @Override
    public final List getChildrenInHitOrder() {
        View view = this.view;
        ViewGroup viewGroup = view instanceof ViewGroup ? (ViewGroup) view : null;
        if (viewGroup == null) {
            return EmptyList.INSTANCE;
        }
        // Topmost child first.
        IntProgression indices = RangesKt.downTo(viewGroup.getChildCount() - 1, 0);
        ArrayList children = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator<Integer> iterator = indices.iterator();
        while (iterator.hasNext()) {
            View childAt = viewGroup.getChildAt(((IntProgressionIterator) iterator).nextInt());
            childAt.getClass();
            children.add(this.binding.layoutFor(childAt));
        }
        return children;
    }

    @Override
    public final long getMinimumTouchTarget_RTNFnO0() {
        NativeMainScreenView$$ExternalSyntheticLambda8 density = this.binding.density;
        // 48 dp square, packed as width and height floats.
        float width = ((Number) density.invoke()).floatValue() * 48.0f;
        float height = ((Number) density.invoke()).floatValue() * 48.0f;
        // The height bits are masked so a sign bit cannot spill into the width half.
        return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xffffffffL);
    }

    @Override
    public final long getSize_RTNFnO0() {
        View view = this.view;
        float width = view.getWidth();
        float height = view.getHeight();
        // Uses the same packing as the minimum touch target: width high, height low.
        return (Float.floatToRawIntBits(height) & 0xffffffffL) | (((long) Float.floatToRawIntBits(width)) << 32);
    }

    @Override
    public final long screenToLocal_hQBYu9c(long position) {
        // Conversion is delegated to the binding's window coordinates for this particular view.
        return this.binding.geometry.coordinates(this.view).local_hQBYu9c(position);
    }
}
