/*
 * Adapts one Android view to the pointer hit-layout contract: size, placement, bounds test,
 * coordinate mapping, children in hit order and the pointer nodes that take input there.
 * NativeSettingsPointerBinding.children creates and caches each instance, and the binding closes
 * it when the view detaches or the binding closes. The constructor builds a click node for views
 * that expose a click endpoint and an interop node for five custom widget types. getNodes prefers
 * nodes owned by the binding or the screen and falls back to these.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewParent;

import app.garravan.reverb.NativeSettingsSections;
import app.garravan.reverb.NativeSettingsSectionsRecording;
import app.garravan.reverb.SilenceCurveView;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.collections.EmptyList;

import garravan.ui.common.SegmentedSelector$$ExternalSyntheticLambda0;
import garravan.ui.components.NativeArcValueDial;
import garravan.ui.components.NativeDiscreteSliderView;
import garravan.ui.components.NativeDurationWheelView;
import garravan.ui.components.NativeExpansionView;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.components.NativeSegmentedChoice;
import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.phase.NativeAndroidInteropNode;
import garravan.ui.input.phase.NativeClickPhaseHost;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativePointerLayerShape;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.input.phase.InertViewPointerNode;

public final class NativeSettingsPointerBinding$Layout implements NativeViewPointerHitLayout, AutoCloseable {
    public final NativeSettingsPointerBinding owner;
    public final View view;
    public final NativeViewPhasePointerNode click;
    public final NativeAndroidInteropNode interop;
    public final List interopNodes;
    public final List fallbackNodes;

    /**
     * For the five interop widget types the parent must implement NativeAndroidInteropHost, or the
     * cast throws ClassCastException.
     */
    public NativeSettingsPointerBinding$Layout(NativeSettingsPointerBinding binding, View view) {
        this.owner = binding;
        this.view = view;
        NativeClickPhaseHost clickHost = view instanceof NativeClickPhaseHost ? (NativeClickPhaseHost) view : null;
        // The app's own click hosts (the wake-lock row, the segment cells) take the app's node for
        // their controller.
        this.click = clickHost != null
                ? new NativeClickPhaseNode(view, clickHost.getNativeClickEndpoint(),
                        new SegmentedSelector$$ExternalSyntheticLambda0(binding, this, (byte) 7))
                : view instanceof app.garravan.reverb.NativeClickPhaseHost
                ? new app.garravan.reverb.NativeClickPhaseNode(view, ((app.garravan.reverb.NativeClickPhaseHost) view).getNativeClickEndpoint(),
                        new SegmentedSelector$$ExternalSyntheticLambda0(binding, this, (byte) 7))
                : null;
        if (!(view instanceof NativeDurationWheelView) && !(view instanceof SilenceCurveView)
                && !(view instanceof SettingsRetentionInputView) && !(view instanceof NativeSegmentedChoice)
                && !(view instanceof NativeArcValueDial)) {
            this.interop = null;
        } else {
            ViewParent parent = view.getParent();
            this.interop = new NativeAndroidInteropNode(view,
                    ((NativeAndroidInteropHost) parent).getNativeInteropRequests(), binding.suppressMovementConsumption);
        }
        // A group layout without a click endpoint gets a shield node instead; if both exist, the
        // click node wins.
        InertViewPointerNode shield = null;
        if (view instanceof NativeGroupLayout) {
            shield = new InertViewPointerNode(view);
        }
        this.interopNodes = this.interop != null ? CollectionsKt.listOf(this.interop) : EmptyList.INSTANCE;
        this.fallbackNodes = this.click != null ? CollectionsKt.listOf(this.click)
                : shield != null ? CollectionsKt.listOf(shield) : EmptyList.INSTANCE;
    }

    @Override
    public final void close() {
        // The finally block makes sure the interop node is closed even when cancelling the click
        // node throws.
        try {
            if (this.click != null) {
                this.click.cancel();
            }
        } finally {
            if (this.interop != null) {
                this.interop.close();
            }
        }
    }

    @Override
    public final List getChildrenInHitOrder() {
        return this.owner.children(this.view);
    }

    @Override
    public final long getMinimumTouchTarget_RTNFnO0() {
        NativeSettingsPointerBinding nativeSettingsPointerBinding = this.owner;
        // A 48 dp minimum target scaled to pixels; at density 2.0 both sides are 96.
        float width = nativeSettingsPointerBinding.getDensity() * 48.0F;
        float height = nativeSettingsPointerBinding.getDensity() * 48.0F;
        // Both floats packed into one long: width in the high bits, height in the low bits.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override
    public final List getNodes() {
        NativeSettingsPointerBinding nativeSettingsPointerBinding = this.owner;
        ReverbSettingsTopBarView topBar = ((NativeSettingsScreenContent) nativeSettingsPointerBinding.content).getTopBar();
        if (this.view == topBar) {
            return (List) nativeSettingsPointerBinding.topBarNodes;
        }
        if (this.view == nativeSettingsPointerBinding.listView) {
            return (List) nativeSettingsPointerBinding.scrollNodes;
        }
        if (this.interop != null) {
            return this.interopNodes;
        }
        NativeSettingsScreenContent content = (NativeSettingsScreenContent) nativeSettingsPointerBinding.content;
        List list;
        if (this.view == content.getSectionContent()) {
            list = content.getListGateNodes();
        } else {
            list = EmptyList.INSTANCE;
            NativeSettingsSections sections = content.getSections$app();
            // Stops at the first recording whose current compression slider or skip calibration
            // node belongs to this view; later recordings are not checked.
            Iterator iterator = sections.getRecordings().iterator();
            while (iterator.hasNext()) {
                NativeSettingsSectionsRecording recording = (NativeSettingsSectionsRecording) iterator.next();
                NativeDiscreteSliderView currentSlider = recording.compression.getCurrentSlider();
                if (currentSlider != null && currentSlider.getPointerView() == this.view) {
                    list = currentSlider.getPointerNodes();
                } else {
                    NativeViewPhasePointerNode calibrationPointerNode = recording.skip.getCalibrationPointerNode();
                    if (calibrationPointerNode != null && calibrationPointerNode.getView() == this.view) {
                        list = CollectionsKt.listOf(calibrationPointerNode);
                    } else {
                        list = EmptyList.INSTANCE;
                    }
                }
                if (!list.isEmpty()) {
                    break;
                }
            }
        }
        if (!list.isEmpty()) {
            return list;
        }
        // An empty match falls back to the click or shield node, or to an empty list when neither
        // exists.
        return this.fallbackNodes;
    }

    @Override
    public final boolean getPlaced() {
        // A view counts as placed only when it is attached, laid out and visible; an invisible or
        // gone view fails.
        return this.view.isAttachedToWindow() && this.view.isLaidOut() && this.view.getVisibility() == View.VISIBLE;
    }

    @Override
    public final long getSize_RTNFnO0() {
        float width = this.view.getWidth();
        float height = this.view.getHeight();
        // Packs the sizes like the touch target: a 300 by 120 view gives 300f in the high 32 bits
        // and 120f in the low.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override
    public final long screenToLocal_hQBYu9c(long screen) {
        // Casts geometry to NativeWindowPointerCoordinates, which only the settings variant
        // stores.
        return ((NativeWindowPointerCoordinates) this.owner.geometry).coordinates(this.view).local_hQBYu9c(screen);
    }

    @Override
    public final boolean withinLayerBounds_szfHCVE(long screen) {
        View view = this.view;
        // Unpacks the point in the same layout: x from the high 32 bits, y from the low.
        float x = Float.intBitsToFloat((int) (screen >> 32));
        float y = Float.intBitsToFloat((int) (screen & 0xffffffffL));
        // Group layouts and views with their own layer shape decide hits through their own tests.
        if (view instanceof NativeGroupLayout) {
            return ((NativeGroupLayout) view).containsVisualPoint(x, y);
        }
        if (view instanceof NativePointerLayerShape) {
            return ((NativePointerLayerShape) view).containsPointerLayer(x, y);
        }
        NativeSettingsPointerBinding nativeSettingsPointerBinding = this.owner;
        if (view == nativeSettingsPointerBinding.listView) {
            // The list accepts touches slightly beyond its left and right edges.
            int roundToInt = MathKt.roundToInt(nativeSettingsPointerBinding.getDensity() * 30.0F);
            // At density 2.0 the margin is 60 px, so on a 400 px wide list x from -60 up to but
            // not including 460 passes; y gets no margin.
            if (!(x >= -roundToInt && x < view.getWidth() + roundToInt && y >= 0.0f && y < view.getHeight())) {
                return false;
            }
        } else if (view instanceof NativeExpansionView
                || view == ((NativeSettingsScreenContent) nativeSettingsPointerBinding.content).getTopBar().getContentClipView()) {
            if (!(x >= 0.0f && x < view.getWidth() && y >= 0.0f && y < view.getHeight())) {
                return false;
            }
        }
        // Every other view passes this test whatever the point.
        return true;
    }
}
