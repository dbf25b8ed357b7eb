/*
 * Home control surface that lays out two buffer segments in a centered top row and four action
 * buttons in a centered bottom row, and turns taps into calls on whatever ReverbHomeActions is
 * currently set. onMeasure sizes every child in dp from the environment's text density, and
 * onLayout then places them from the widths measure produced, mirrored for right-to-left layouts.
 * The callbacks read currentActions and selectedBuffer each time they run, so both may change
 * after construction. Pointer hit testing uses a child layout list built lazily on first use.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;


import app.garravan.reverb.R;
import app.garravan.reverb.ReverbService;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;
import garravan.ui.reverb.home.ReverbHomeActions;

public final class ReverbHomeControls extends ReverbHomeControlSurface {
    public ReverbViewEnvironment environment;
    /**
     * The defaults mask 15 sets the bits that force degrees to 0 and depthScale to 1, so the two
     * 0f arguments are ignored.
     */
    public final ReverbHomeFlipFrame libraryFrame = new ReverbHomeFlipFrame(0f, 0f, 15);
    public final HomeBufferSegment oneShot;
    public final HomeBufferSegment looping;
    /**
     * Order matters: measure and layout place buttons in this order, and hit testing walks it
     * reversed.
     */
    public final List<HomeAction> buttons;
    public final Lazy pointerChildren$delegate;

    /**
     * While null, every tap callback below does nothing and returns Unit.
     */
    public ReverbHomeActions currentActions;
    public final Function0<Unit> selectOneShot = new Function0<Unit>() {
        @Override
        public final Unit invoke() {
            ReverbHomeActions reverbHomeActions = ReverbHomeControls.this.currentActions;
            if (reverbHomeActions != null) {
                reverbHomeActions.selectBuffer.invoke(ReverbService.BufferSlot.ONE_SHOT);
            }
            return Unit.INSTANCE;
        }
    };
    /**
     * The slot is read when the callback runs, not when it is created, so a later change to
     * selectedBuffer is honoured.
     */
    public final Function0 exportCustom = new Function0() {
        @Override
        public final Object invoke() {
            ReverbHomeActions reverbHomeActions = ReverbHomeControls.this.currentActions;
            if (reverbHomeActions != null) {
                reverbHomeActions.exportCustom.invoke(ReverbHomeControls.this.selectedBuffer);
            }
            return Unit.INSTANCE;
        }
    };
    public final Function0 clearBuffer = new Function0() {
        @Override
        public final Object invoke() {
            ReverbHomeActions reverbHomeActions = ReverbHomeControls.this.currentActions;
            if (reverbHomeActions != null) {
                reverbHomeActions.clearBuffer.invoke(ReverbHomeControls.this.selectedBuffer);
            }
            return Unit.INSTANCE;
        }
    };

    public final Function0<Unit> selectLooping = new Function0<Unit>() {
        @Override
        public final Unit invoke() {
            ReverbHomeActions reverbHomeActions = ReverbHomeControls.this.currentActions;
            if (reverbHomeActions != null) {
                reverbHomeActions.selectBuffer.invoke(ReverbService.BufferSlot.LOOPING);
            }
            return Unit.INSTANCE;
        }
    };
    public final Function0 exportFull = new Function0() {
        @Override
        public final Object invoke() {
            ReverbHomeActions reverbHomeActions = ReverbHomeControls.this.currentActions;
            if (reverbHomeActions != null) {
                reverbHomeActions.exportFull.invoke(ReverbHomeControls.this.selectedBuffer);
            }
            return Unit.INSTANCE;
        }
    };
    /**
     * Shares the class id 0 path of the lambda class, which forwards to
     * currentActions.openLibrary.
     */
    public final Function0 openLibrary = new ReverbHomeControls$$ExternalSyntheticLambda5(this, (byte) 0);
    /**
     * Starts on the one-shot slot; the export and clear callbacks pass whatever slot is held here.
     */
    public ReverbService.BufferSlot selectedBuffer = ReverbService.BufferSlot.ONE_SHOT;
    public String oneShotLabel;
    public String loopingLabel;

    public ReverbHomeControls(Context context, ReverbViewEnvironment environment, Function0 click, CoroutineScope frameScope) {
        super(context);
        this.environment = environment;
        String string = context.getString(R.string.buffer_one_shot);
        // getClass acts as a null check on the loaded string, throwing NullPointerException if it
        // is null.
        string.getClass();
        this.oneShotLabel = string;
        String string2 = context.getString(R.string.buffer_loop);
        string2.getClass();
        this.loopingLabel = string2;
        this.oneShot = new HomeBufferSegment(context, environment, click, frameScope);
        this.looping = new HomeBufferSegment(context, environment, click, frameScope);
        HomeAction[] homeActionArr = new HomeAction[4];
        homeActionArr[0] = new HomeAction(context, environment, click, ReverbIcon.Save, R.string.record_all_memory);
        homeActionArr[1] = new HomeAction(context, environment, click, ReverbIcon.ExportRange, R.string.export_range_title);
        homeActionArr[2] = new HomeAction(context, environment, click, ReverbIcon.Delete, R.string.clear_buffer);
        ReverbIcon reverbIcon = ReverbIcon.Library;
        homeActionArr[3] = new HomeAction(context, environment, click, reverbIcon, R.string.files_tab);
        this.buttons = CollectionsKt.listOf(homeActionArr);
        // Deferred because the hit layouts need the segments, buttons and input coordinates, which
        // exist only after construction finishes.
        this.pointerChildren$delegate = LazyKt.lazy(new ReverbHomeControls$$ExternalSyntheticLambda6(this, (byte) 0));
        setSurfaceEnvironment(environment);
        // Children are added segments first, then buttons, so buttons draw above the segments.
        getContent().addView(this.oneShot);
        getContent().addView(this.looping);
        Iterator<HomeAction> it = this.buttons.iterator();
        while (it.hasNext()) {
            getContent().addView(it.next());
        }
    }

    /**
     * Converts dp to pixels with rounding; with density 2.5, dp(6) is 15 and dp(54) is 135.
     */
    public final int dp(int value) {
        return MathKt.roundToInt(value * environment.getTextDensity().density);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        newConfig.getClass();
        super.onConfigurationChanged(newConfig);
        // Labels are reloaded so they follow the new locale or other configuration change.
        String string = getContext().getString(R.string.buffer_one_shot);
        string.getClass();
        this.oneShotLabel = string;
        String string2 = getContext().getString(R.string.buffer_loop);
        string2.getClass();
        this.loopingLabel = string2;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        getContent().layout(0, 0, getWidth(), getHeight());
        // Buffer segments: a centered row along the top edge
        int segmentAreaWidth = Math.min(dp(242), getWidth());
        int segmentAreaHeight = Math.min(dp(54), getHeight());
        int segmentLeft = MathKt.roundToInt((getWidth() - segmentAreaWidth) / 2.0f);
        int segmentInnerHeight = Math.max(segmentAreaHeight - (dp(6) * 2), 0);
        int segmentOffset = dp(6);
        for (int index = 0; index < 2; index++) {
            View view = index == 0 ? this.oneShot : this.looping;
            // Direction 1 is right-to-left; children then start from the area's right edge. With
            // two 112-wide segments and left 29, LTR gives 35 and 153, RTL gives 153 and 35.
            int childLeft = (getLayoutDirection() == 1 ? (segmentAreaWidth - segmentOffset) - view.getMeasuredWidth() : segmentOffset) + segmentLeft;
            int padding = dp(6);
            int childTop = FileProvider$$ExternalSyntheticOutline0.m(segmentInnerHeight - view.getMeasuredHeight(), 2.0f, padding);
            view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
            // Each step advances by one gap plus the child's measured width, so the 6 dp gap also
            // leads the first child.
            segmentOffset += dp(6) + view.getMeasuredWidth();
        }
        // Action buttons: a centered row along the bottom edge
        int buttonAreaWidth = Math.min(dp(256), getWidth());
        int buttonAreaHeight = Math.min(dp(70), getHeight());
        int buttonLeft = MathKt.roundToInt((getWidth() - buttonAreaWidth) / 2.0f);
        // The button row is anchored to the bottom edge, so its top moves with the view height.
        int buttonAreaTop = getHeight() - buttonAreaHeight;
        int buttonInnerHeight = Math.max(buttonAreaHeight - (dp(8) * 2), 0);
        int buttonOffset = dp(8);
        for (HomeAction homeAction : this.buttons) {
            // Same mirroring as the segments, with an 8 dp gap; four 54 dp buttons start at 8, 70,
            // 132 and 194 dp in LTR.
            int childLeft = (getLayoutDirection() == 1 ? (buttonAreaWidth - buttonOffset) - homeAction.getMeasuredWidth() : buttonOffset) + buttonLeft;
            int innerTop = dp(8) + buttonAreaTop;
            int childTop = FileProvider$$ExternalSyntheticOutline0.m(buttonInnerHeight - homeAction.getMeasuredHeight(), 2.0f, innerTop);
            homeAction.layout(childLeft, childTop, childLeft + homeAction.getMeasuredWidth(), childTop + homeAction.getMeasuredHeight());
            buttonOffset += dp(8) + homeAction.getMeasuredWidth();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests 256 by 112 dp, which resolveSize clamps to the parent's limits.
        int width = View.resolveSize(dp(256), widthMeasureSpec);
        int height = View.resolveSize(dp(112), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // 1073741824 is MeasureSpec.EXACTLY, so the content container fills the whole view.
        getContent().measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
        int segmentAreaWidth = Math.min(dp(242), width);
        int segmentAreaHeight = Math.min(dp(54), height);
        int segmentPadding = dp(6) * 2;
        int segmentInnerHeight = Math.max(segmentAreaHeight - (dp(6) * 2), 0);
        int segmentRemaining = Math.max(segmentAreaWidth - segmentPadding, 0);
        for (int index = 0; index < 2; index++) {
            View view = index == 0 ? this.oneShot : this.looping;
            // Width is exact at up to 112 dp of what is left; the height spec uses
            // Integer.MIN_VALUE, which is MeasureSpec.AT_MOST, so segments may be shorter than the
            // inner height.
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.min(dp(112), segmentRemaining), 1073741824), View.MeasureSpec.makeMeasureSpec(segmentInnerHeight, Integer.MIN_VALUE));
            // Subtracts the child and then a gap no larger than what is left, clamped at 0. At
            // density 1: 230 becomes 112 after the first segment and 0 after the second.
            segmentRemaining = Math.max(segmentRemaining - view.getMeasuredWidth() - Math.min(dp(6), segmentRemaining - view.getMeasuredWidth()), 0);
        }
        int buttonAreaWidth = Math.min(dp(256), width);
        int buttonAreaHeight = Math.min(dp(70), height);
        int buttonRemaining = Math.max(buttonAreaWidth - (dp(8) * 2), 0);
        int buttonInnerHeight = Math.max(buttonAreaHeight - (dp(8) * 2), 0);
        List<HomeAction> list = this.buttons;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            HomeAction homeAction = list.get(index);
            int buttonWidth = Math.min(dp(54), buttonRemaining);
            int buttonHeight = Math.min(dp(54), buttonInnerHeight);
            homeAction.measure(View.MeasureSpec.makeMeasureSpec(buttonWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(buttonHeight, 1073741824));
            int afterButton = buttonRemaining - buttonWidth;
            // At density 1 the remaining 240 goes 178, 116, 54, 0, so four 54 dp buttons fit
            // exactly; later buttons would be measured at width 0.
            buttonRemaining = Math.max(afterButton - Math.min(dp(8), afterButton), 0);
        }
    }

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // Measured sizes do not depend on direction, but onLayout's mirrored positions do, so only
        // a new layout pass is needed.
        requestLayout();
    }

    /**
     * Pushes the new environment to the surface, both segments and every button; each button
     * re-applies itself and relays out before this view does.
     */
    public final void setEnvironment(ReverbViewEnvironment environment) {
        environment.getClass();
        this.environment = environment;
        String string = getContext().getString(R.string.buffer_one_shot);
        string.getClass();
        this.oneShotLabel = string;
        String string2 = getContext().getString(R.string.buffer_loop);
        string2.getClass();
        this.loopingLabel = string2;
        setSurfaceEnvironment(environment);
        this.oneShot.setEnvironment(environment);
        this.looping.setEnvironment(environment);
        for (HomeAction homeAction : this.buttons) {
            homeAction.getClass();
            homeAction.setCurrentEnvironment(environment);
            homeAction.glyph.setEnvironment(environment);
            homeAction.apply();
            homeAction.requestLayout();
        }
        requestLayout();
    }

    @Override
    public final List childHitLayouts() {
        return (List) this.pointerChildren$delegate.getValue();
    }
}
