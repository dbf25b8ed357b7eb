/*
 * Adapts one Android view to the pointer router's hit-testing layout, with all shared state taken
 * from its NativeHomePointerBinding. A view counts as placed only while attached and visible.
 * Sizes and offsets travel as two float bit patterns packed into a long. The home view answers
 * with one of the binding's two shared node lists, picked by the gesture flag on each call; any
 * other view answers with its own fixed click list. Children are listed topmost first, and each
 * child's layout comes from binding.layoutFor.
 */
package app.garravan.reverb;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import garravan.ui.input.phase.NativePointerLayerShape;

import java.util.ArrayList;
import java.util.List;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;

public final class NativeHomePointerBinding$Layout implements NativeViewPointerHitLayout {
    public final NativeHomePointerBinding binding;
    public final View view;
    /**
     * Holds at most one node and is built once; the binding cancels its first entry when the view
     * drops out of the home tree or the binding closes.
     */
    public final List<NativeViewPhasePointerNode> clickNodes;

    public NativeHomePointerBinding$Layout(NativeHomePointerBinding binding, View view) {
        this.binding = binding;
        this.view = view;
        // Only views that implement NativeClickPhaseHost (the app's or the toolkit's, as the top
        // bar's actions are) get a click node; other views get an empty, immutable list.
        NativeClickPhaseHost host = view instanceof NativeClickPhaseHost value ? value : null;
        // The toolkit interface is tested first, so a view implementing both interfaces gets the
        // toolkit node.
        this.clickNodes = view instanceof garravan.ui.input.phase.NativeClickPhaseHost toolkit
                ? List.of(new garravan.ui.input.phase.NativeClickPhaseNode(view, toolkit.getNativeClickEndpoint(), change -> false))
                : host == null
                ? List.of()
                : List.of(new NativeClickPhaseNode(
                view,
                host.getNativeClickEndpoint(),
                change -> false
        ));
    }

    @Override
    public boolean getPlaced() {
        // An attached view that is INVISIBLE or GONE is reported as not placed.
        return view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    @Override
    public long getSize_RTNFnO0() {
        float width = view.getWidth();
        float height = view.getHeight();
        // Width goes in the high 32 bits and height in the low 32; masking the height stops a
        // sign-extended int from overwriting the width half.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override
    public long screenToLocal_hQBYu9c(long screenOffset) {
        return binding.geometry.coordinates(view).local_hQBYu9c(screenOffset);
    }

    @Override
    public boolean withinLayerBounds_szfHCVE(long localOffset) {
        // A view with no layer shape accepts every offset; otherwise x is read from the high half
        // and y from the low half.
        return !(view instanceof NativePointerLayerShape shape)
                || shape.containsPointerLayer(Float.intBitsToFloat((int) (localOffset >> 32)),
                Float.intBitsToFloat((int) (localOffset & 0xffffffffL)));
    }

    @Override
    public long getMinimumTouchTarget_RTNFnO0() {
        // 48 density-scaled units on each side.
        float size = ((Number) binding.density.invoke()).floatValue() * 48f;
        // For example, density 2.0 gives 96 in both halves.
        return (long) Float.floatToRawIntBits(size) << 32 | Float.floatToRawIntBits(size) & 0xffffffffL;
    }

    @NonNull
    @Override
    public List<NativeViewPhasePointerNode> getNodes() {
        // The list is chosen on every call, so flipping the gesture flag changes the home view's
        // nodes without rebuilding the layout.
        if (view == binding.home) {
            return (Boolean) binding.gestureEnabled.invoke() ? binding.enabledHomeNodes : binding.disabledHomeNodes;
        }
        return clickNodes;
    }

    @NonNull
    @Override
    public List<NativeViewPointerHitLayout> getChildrenInHitOrder() {
        if (!(view instanceof ViewGroup group)) return List.of();
        List<NativeViewPointerHitLayout> children =
                new ArrayList<>(group.getChildCount());
        // Walking from the last child to the first puts children drawn on top ahead of those
        // beneath them.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            children.add(binding.layoutFor(group.getChildAt(index)));
        }
        return children;
    }
}
