/*
 * Copies layout positions from a RecyclerView item view into two mutable int fields.
 */
package app.garravan.reverb;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class OnboardingBackTarget {
    public int destinationPage;
    public int sourcePage;

    /**
     * Reads the item view's current layout edges: the left edge becomes sourcePage and the top
     * edge becomes destinationPage.
     */
    public void setFrom(RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        sourcePage = itemView.getLeft();
        destinationPage = itemView.getTop();
        itemView.getRight();
        itemView.getBottom();
    }
}
