/*
 * Root view of the about sheet. It wires a pointer-input geometry into the phase pointer root and
 * builds the sheet surface, drag handle and content column. The column goes into the surface's
 * vertical viewport, the surface into a full-width drag layer, and the layer into this view. The
 * constructor then builds the hit tree the geometry uses: an outer surface hit carrying the modal
 * drag node, a body hit for the viewport carrying the scroll binding's nodes, and child hits for
 * the drag handle and the repository row, whose clicks share that binding and modal node.
 * Navigation insets pad both measuring and layout, and setLinkError shows or hides the error card.
 */
package garravan.ui.reverb;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;
import androidx.core.graphics.Insets;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.core.view.ViewCompat;
import garravan.ui.common.SlotHolder3;

import app.garravan.reverb.NativeDragSink;
import app.garravan.reverb.nativeui.FunctionReferenceAdapter;

import kotlin.math.MathKt;
import garravan.ui.common.MergedLambda0;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.NativeModalDragNode;
import garravan.ui.components.NativeModalTextSurface;
import garravan.ui.components.NativeModalWindowRuntime;
import garravan.ui.components.NativeSheetDragHandle;
import garravan.ui.components.RequestValueReference;
import garravan.ui.geometry.Offset;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.NoiseTextureFunction2;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.PhasePointerRoot;
import garravan.ui.scroll.NativeVerticalPhaseBinding;
import garravan.ui.scroll.NativeVerticalViewport;
import garravan.ui.unit.DensityWithConverter;
import garravan.ui.unit.Velocity;

public final class ReverbAboutContentView extends PhasePointerRoot {

    public final FrameLayout dragLayer;
    public final Function0 requestDismiss;
    public final AboutSurface surface;
    public final NativeSheetDragHandle handle;
    public final AboutColumn content;
    public View inputRoot;
    public final AboutInputGeometry input;
    public SlotHolder3 appearance;
    public ReverbAboutDetails details;
    public boolean linkOpenFailed;
    public ReverbIncidentMenuHost accessibilityOwner;
    /**
     * Both start as Insets.NONE; navigation pads measuring and layout below.
     */
    public Insets status;
    public Insets navigation;

    public ReverbAboutContentView(
            Context context,
            ReverbTheme theme,
            ReverbAboutDetails details,
            Function0 requestDismiss,
            FunctionReferenceAdapter onOpenLink,
            NativeModalWindowRuntime modalRuntime,
            int rootLayoutDirection) {
        // Created first so the super constructor can receive references to its rootToScreen,
        // coordinates and prepare methods and to its rootHit.
        this(context, theme, details, requestDismiss, onOpenLink, modalRuntime, rootLayoutDirection,
                new AboutInputGeometry(((DensityWithConverter) theme.density).density));
    }

    private ReverbAboutContentView(Context context, ReverbTheme theme, ReverbAboutDetails details,
            Function0 requestDismiss, FunctionReferenceAdapter onOpenLink, NativeModalWindowRuntime modalRuntime,
            int rootLayoutDirection, AboutInputGeometry geometry) {
        super(
                context,
                (Function1) new RequestValueReference(1, geometry, AboutInputGeometry.class, "rootToScreen", "rootToScreen-hQBYu9c(J)J", 0, (byte) 17),
                (Function1) new RequestValueReference(1, geometry, AboutInputGeometry.class, "coordinates", "coordinates(Landroid/view/View;)Lsmallthingz/ui/input/phase/NativePointerCoordinates;", 0, (byte) 18),
                geometry.getRootHit(),
                (Function1) new RequestValueReference(1, geometry, AboutInputGeometry.class, "prepare", "prepare(Landroid/view/MotionEvent;)V", 0, (byte) 19),
                false);
        // The theme's density converts dp to px, both here and for the 30 dp slop further down.
        final float density = ((DensityWithConverter) theme.density).density;
        this.requestDismiss = requestDismiss;
        this.input = geometry;
        // One SlotHolder3 built from the theme is shared by the surface and the content column.
        this.appearance = new SlotHolder3(theme);
        this.details = details;
        Insets insets = Insets.NONE;
        this.status = insets;
        this.navigation = insets;
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setClipChildren(false);
        this.dragLayer = frameLayout;
        this.surface = new AboutSurface(context, this.appearance, modalRuntime, rootLayoutDirection);
        this.handle = new NativeSheetDragHandle(context, ReverbBrandSurfaceKt.reverbActionSheetStyle(theme), (Function0) new AboutInputGeometryLambda1(this, (byte) 1), modalRuntime, this.requestDismiss, this.requestDismiss);
        this.content = new AboutColumn(context, this.appearance, details, this.handle, new NoiseTileCacheLambda(this, onOpenLink, (byte) 5));
        this.setImportantForAccessibility(2);
        this.setClipChildren(false);
        // 0x40000 is FOCUS_AFTER_DESCENDANTS: this view takes focus only when no descendant wants
        // it.
        this.setDescendantFocusability(0x40000);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
        NativeVerticalViewport viewport = this.surface.getViewport();
        viewport.setContent(this.content);
        NativeModalTextSurface.INSTANCE.bindTree(this.content);
        this.dragLayer.setImportantForAccessibility(2);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the surface fills the
        // layer's width and keeps its own height.
        this.dragLayer.addView(this.surface, new FrameLayout.LayoutParams(-1, -2));
        this.addView(this.dragLayer);
        // The geometry may be rooted only once; if a root is already set, construction fails
        // rather than rebinding it.
        if (this.input.root != null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Check failed.");
            throw null;
        }
        this.input.root = this;
        // Touch constants from this context feed the binding's two value sources below.
        ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        // The modal drag node must exist before the binding, because the binding receives a
        // reference to the node's interested method.
        NativeModalDragNode modal = new NativeModalDragNode(
                this.surface,
                new AboutInputGeometryLambda1(this, (byte) 0),
                new ExportContent$$ExternalSyntheticLambda0((byte) 18),
                new NativeDragSink() {
                    // The drag layer follows an upward drag only. A release past the 56 dp band
                    // or an upward fling of at least 125 dp/s dismisses; anything else springs
                    // back to rest.
                    @Override
                    public void start(Offset nodeOffset) {
                        dragLayer.animate().cancel();
                    }

                    @Override
                    public void delta(Offset nodeDelta) {
                        dragLayer.setTranslationY(Math.min(0.0f, dragLayer.getTranslationY() + nodeDelta.getY()));
                    }

                    @Override
                    public void stop(Velocity velocity) {
                        if (velocity.getY() <= -125.0f * density || dragLayer.getTranslationY() < -56.0f * density) {
                            requestDismiss.invoke();
                        } else {
                            cancel();
                        }
                    }

                    @Override
                    public void cancel() {
                        dragLayer.animate().translationY(0.0f);
                    }
                },
                new NoiseTextureFunction2((byte) 29));
        this.input.setModal(modal);
        NativeVerticalPhaseBinding binding = new NativeVerticalPhaseBinding(
                viewport,
                new AboutInputGeometryLambda5(configuration, (byte) 0),
                new AboutInputGeometryLambda5(configuration, (byte) 3),
                new RequestValueReference(1, modal, NativeModalDragNode.class, "interested", "interested(Lsmallthingz/ui/input/phase/NativeDragPointerChange;)Z", 0, (byte) 12));
        binding.canStartDrag = new AboutInputGeometryLambda7(viewport, (byte) 0);
        this.input.setBinding(binding);
        // The repository row gets a single click node, whose handler receives the binding and the
        // modal node, and no child hits.
        AboutRepositoryRow repositoryRow = (AboutRepositoryRow) this.content.getRepository().mark;
        AboutInputGeometry.Hit row = new AboutInputGeometry.Hit(
                this.input,
                repositoryRow,
                CollectionsKt.listOf(new NativeClickPhaseNode(repositoryRow, repositoryRow.getClickEndpoint(), new AboutInputGeometryLambda8(binding, modal, (byte) 0))),
                EmptyList.INSTANCE,
                (Function1) new MergedLambda0(repositoryRow, (byte) 26));
        NativeSheetDragHandle handle = this.handle;
        // The handle hit lists its tooltip's pointer node ahead of its own click node.
        AboutInputGeometry.Hit handleHit = new AboutInputGeometry.Hit(
                this.input,
                handle,
                CollectionsKt.listOf(new NativeViewPhasePointerNode[]{
                        handle.getTooltip().getPointerNode(),
                        new NativeClickPhaseNode(handle, handle.getNativeClickEndpoint(), new AboutInputGeometryLambda8(binding, modal, (byte) 1))
                }),
                EmptyList.INSTANCE,
                (Function1) new MergedLambda0(handle, (byte) 25));
        // Converts 30 dp to px and rounds it; at density 2.75 that is 82.5, which rounds to 83.
        final int slop = MathKt.roundToInt(density * 30.0F);
        // The body hit wraps the viewport with the scroll binding's nodes and lists the handle and
        // row as its child hits. Its test is built from the slop and the viewport.
        AboutInputGeometry.Hit body = new AboutInputGeometry.Hit(
                this.input,
                viewport,
                binding.nodes,
                CollectionsKt.listOf(new AboutInputGeometry.Hit[]{handleHit, row}),
                (Function1<Offset, Boolean>) offset -> Matrix.containsRoundedPoint(viewport.getWidth(), viewport.getHeight(), slop, offset.getX(), offset.getY()));
        // Top of the tree: the surface hit holds the modal node and the body hit, and is tested
        // with the surface's containsShape.
        this.input.setSurfaces(CollectionsKt.listOf(new AboutInputGeometry.Hit(
                this.input,
                this.surface,
                CollectionsKt.listOf(modal),
                CollectionsKt.listOf(body),
                (Function1) new RequestValueReference(1, this.surface, AboutSurface.class, "containsShape", "containsShape-szfHCVE(J)Z", 0, (byte) 11))));
        ViewCompat.setOnApplyWindowInsetsListener(this, new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(this, (byte) 4));
    }

    /**
     * Exposes the surface, not this root, as the view a predictive motion should move.
     */
    public final View getPredictiveMotionTarget() {
        return this.surface;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a fresh insets pass once attached, so the listener set in the constructor runs
        // with this window's insets.
        requestApplyInsets();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Offsets the drag layer by the left and top navigation insets; status insets play no part
        // in layout.
        this.dragLayer.layout(
                this.navigation.left,
                this.navigation.top,
                this.dragLayer.getMeasuredWidth() + this.navigation.left,
                this.dragLayer.getMeasuredHeight() + this.navigation.top
        );
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The width is the given size minus the left and right navigation insets, floored at 0.
        // For example, 1080 with a 126 right inset leaves 954, which the layer receives as an
        // exact width.
        int width = size - this.navigation.left - this.navigation.right;
        int boundedWidth = Math.max(0, width);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int boundedHeight;
        // An unspecified height (mode 0) stays unspecified for the layer. Otherwise the size minus
        // the top and bottom insets becomes an at-most limit; for example, 2400 with a 132 bottom
        // inset gives at most 2268.
        if (heightMode == 0) {
            boundedHeight = 0;
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec) - this.navigation.top - this.navigation.bottom;
            boundedHeight = Math.max(0, height);
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(boundedWidth, 1073741824);
        int childHeightModeSpec = MeasureSpec.makeMeasureSpec(
                boundedHeight, heightMode != 0 ? Integer.MIN_VALUE : 0);
        this.dragLayer.measure(childWidthSpec, childHeightModeSpec);
        // Reports the full given width even when the width spec is unspecified. The height is the
        // layer's height plus the vertical insets, resolved against the original spec.
        this.setMeasuredDimension(
                size,
                View.resolveSize(
                        this.dragLayer.getMeasuredHeight() + this.navigation.top + this.navigation.bottom,
                        heightMeasureSpec)
        );
    }

    public final void setLinkError() {
        // The error shows only when a link failed to open and the details carry a repository
        // error. A null error hides the card (8 is GONE, 0 is VISIBLE) and leaves its text
        // unchanged.
        String repositoryError = this.details.repositoryError;
        String error = this.linkOpenFailed ? repositoryError : null;
        AboutErrorCard errorCard = this.content.getError();
        errorCard.setVisibility(error == null ? 8 : 0);
        if (error != null) errorCard.getText().setText(error);
        // A relayout is needed because showing or hiding the card changes the column's height.
        this.content.requestLayout();
    }

    /** Releases the input geometry and the window accessibility owner when the sheet goes. */
    public final void dispose() {
        this.input.close();
        if (this.accessibilityOwner != null) this.accessibilityOwner.close();
        this.accessibilityOwner = null;
    }

    /** The space under the sheet that the window paints: the bottom navigation inset. */
    public final int exteriorBottomPaintSpace() {
        return this.navigation.bottom;
    }
}
