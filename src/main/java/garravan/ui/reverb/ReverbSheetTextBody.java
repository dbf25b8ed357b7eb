/*
 * Wraps one supporting paragraph for an action sheet and ties it to the sheet host's accessibility
 * support. The constructor builds the paragraph from the theme and binds it through the host's
 * cursor and geometry, keeping the returned lease until close releases it. Measuring passes the
 * width through captureAtMost and sizes the group to the paragraph. Layout pins the paragraph to
 * the top at the start edge.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import garravan.ui.components.NativeActionSheetContentContext;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

public final class ReverbSheetTextBody
        extends ViewGroup
        implements AutoCloseable {

    @NonNull
    public final NativeActionSheetContentContext host;

    @NonNull
    public final ParagraphView text;

    @NonNull
    public final AutoCloseable lease;

    public ReverbSheetTextBody(
            @NonNull NativeActionSheetContentContext host,
            @NonNull ReverbTheme theme,
            @NonNull String body
    ) {
        super(host.getInputRoot().getContext());
        this.host = host;
        Context context = getContext();
        this.text = ReverbBrandSurfaceKt.createReverbSupportingParagraph(
                context,
                body,
                NativeTypographyRole.BODY_MEDIUM,
                theme
        );
        // Both suppliers ask the host for the paragraph's source node at call time; the second
        // reduces that node to its present flag.
        this.lease = this.text.bindPlainTextAccessibility(
                this.host.getAccessibility()
                        .getCursor(),
                this.host.getAccessibility()
                        .getGeometry(),
                ()->this.host.getAccessibility()
                        .sourceNode(this.text, 0f),
                ()->this.host.getAccessibility()
                        .sourceNode(this.text, 0f)
                        .present
        );
        // The group itself is kept out of the accessibility tree, leaving the paragraph's binding
        // to describe the content.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.addView(this.text);
    }

    @Override
    public void close() {
        try {
            // A checked exception from the lease is rethrown as it is, since close declares none.
            this.lease.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec
    ) {
        int width = ReverbBrandSurfaceKt.captureAtMost(
                MeasureSpec.getSize(widthMeasureSpec)
        );
        // The height spec is passed through unchanged.
        this.text.measure(width, heightMeasureSpec);
        this.setMeasuredDimension(
                resolveSize(this.text.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(this.text.getMeasuredHeight(), heightMeasureSpec)
        );
    }

    @Override
    public void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
    ) {
        // Right-to-left layouts align the paragraph to the right edge; otherwise it starts at 0.
        int textLeft = (this.getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL)
                ? this.getWidth()
                - this.text.getMeasuredWidth()
                : 0;
        this.text.layout(
                textLeft,
                0,
                textLeft + this.text.getMeasuredWidth(),
                this.text.getMeasuredHeight()
        );
    }
}
