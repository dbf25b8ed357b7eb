/*
 * Clears the binding of each incident card as the list detaches it from the window; attaching does
 * nothing.
 */
package garravan.ui.reverb

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ListAttachListener(private val owner: ReverbIncidentsContentView): RecyclerView.OnChildAttachStateChangeListener{
    override fun onChildViewAttachedToWindow(view: View){}

    override fun onChildViewDetachedFromWindow(view: View) {
        if(view is ReverbIncidentCardView) view.binding = null
    }
}
