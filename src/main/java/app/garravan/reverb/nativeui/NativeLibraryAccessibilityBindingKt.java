/*
 * Collects the views that act as accessibility children of a group. It walks each child
 * depth-first, keeping visible views that are important for accessibility and descending into
 * groups that are not. A group that hides its descendants is skipped entirely. The collected list
 * then goes either to toChildren, or through toNode, which keeps only views whose node is present.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public abstract class NativeLibraryAccessibilityBindingKt {
    public static final ArrayList sourceChildren(
        ViewGroup group,
        Function1 toNode,
        Function3 toChildren
    ) {
        Object item;
        NativeSourceAccessibilityNode node;
        int index;
        int destination = 0;
        ArrayList out = new ArrayList();
        final int childCount = group.getChildCount();
        for (index = 0; index < childCount; ++index) {
            View view = group.getChildAt(index);
            NativeLibraryAccessibilityBindingKt.sourceChildren$visit(out, view);
        }
        ArrayList list = out;
        // An empty list is returned before either callback is called.
        if (list.isEmpty()) {
            return list;
        }
        if (toChildren != null) {
            // toChildren receives the list, a start index of 0 and an identity mapping; the same
            // list object is returned afterwards with whatever changes toChildren made, and toNode
            // is never called.
            toChildren.invoke(list, 0, (Function1)new Function1<View, View>(){

                @Override
                public final View invoke(View it) {
                    return it;
                }
            });
            return list;
        }
        // Keeps, in place and in order, only the views whose node is present.
        index = 0;
        // In-place compaction: for a, b, c with b absent, a stays at 0, c moves to 1, and
        // destination ends at 2.
        for (int size = list.size(); index < size; ++index) {
            item = list.get(index);
            View candidate = (View)item;
            node = (NativeSourceAccessibilityNode)toNode.invoke(candidate);
            if (!node.present) continue;
            list.set(destination++, candidate);
        }
        if (destination != list.size()) {
            // Removes the leftover tail, which here is the old third slot.
            list.subList(destination, list.size()).clear();
        }
        return list;
    }

    public static final void sourceChildren$visit(ArrayList out, View view) {
        // 0 is View.VISIBLE and 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, so hidden
        // views and whole subtrees that hide descendants are skipped.
        if (view.getVisibility() != 0 || view.getImportantForAccessibility() == 4) {
            return;
        }
        // An important view is taken as a single child and its own children are not visited.
        if (view.isImportantForAccessibility()) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            int index = 0;
            int stop = ((ViewGroup)view).getChildCount();
            while (index < stop) {
                int it = index++;
                View child = ((ViewGroup)view).getChildAt(it);
                NativeLibraryAccessibilityBindingKt.sourceChildren$visit(out, child);
            }
        }
    }
}
