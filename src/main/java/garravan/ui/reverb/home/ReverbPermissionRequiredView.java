/*
 * Hosts at most one PermissionContent child that always fills the whole view, and holds the review
 * and library callbacks that other code reads at call time. The hosted content is exposed to
 * accessibility and pointer hit testing only through this view, and only while it is set. close()
 * detaches and closes the content, then swaps both callbacks for new
 * HomeClickable$$ExternalSyntheticLambda1 instances. After close(), anything that still calls
 * review or library reaches those replacements instead of the earlier actions.
 */
package garravan.ui.reverb.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.NativeMaterialButtonHost;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.reverb.ReverbEnvironment;

/** Permission gate whose content fills the whole view. */
public abstract class ReverbPermissionRequiredView extends ViewGroup implements AutoCloseable {
    public final NativeMaterialButtonHost host;
    public ReverbEnvironment environment;
    public Function0 review;
    public Function0 library;
    public PermissionContent content;

    public ReverbPermissionRequiredView(
            Context context,
            NativeMaterialButtonHost host,
            ReverbEnvironment environment,
            Function0 review,
            kotlin.jvm.functions.Function0<?> library) {
        super(context);
        // getClass() on the arguments throws NullPointerException right away when environment or
        // review is null.
        environment.getClass();
        review.getClass();
        this.host = host;
        this.environment = environment;
        this.review = review;
        this.library = library;
        // The view itself is hidden from accessibility; addChildrenForAccessibility supplies the
        // content directly.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList<View> children) {
        children.getClass();
        PermissionContent content = this.content;
        if (content == null) return;
        // Content is offered to accessibility only when host.sourceNode(content, 0f) reports it
        // present; otherwise the list is left unchanged.
        if (!host.sourceNode(content, 0.0f).present) {
            content = null;
        }
        if (content != null) children.add(content);
    }

    @Override
    public final void close() {
        PermissionContent content = this.content;
        if (content != null) {
            removeView(content);
            content.close();
        }
        // Clearing the reference makes getHitLayouts return an empty list and makes measure and
        // layout skip the child.
        this.content = null;
        review = new HomeClickable$$ExternalSyntheticLambda1((byte) 7);
        library = new HomeClickable$$ExternalSyntheticLambda1((byte) 8);
    }

    public final List<NativeViewPointerHitLayout> getHitLayouts() {
        PermissionContent content = this.content;
        List<NativeViewPointerHitLayout> layouts = content == null
                ? null
                : (List) content.getHitLayouts$app();
        // Falls back to EmptyList both when no content is set and when the content has no
        // hitLayouts, so callers never get null.
        return layouts == null ? EmptyList.INSTANCE : layouts;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = this.content;
        if (content != null) content.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so the view always takes the given sizes; an AT_MOST 800 width
        // spec gives exactly 800.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View content = this.content;
        if (content != null) {
            content.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }
}
