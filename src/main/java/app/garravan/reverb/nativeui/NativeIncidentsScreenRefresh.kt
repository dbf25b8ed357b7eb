/*
 * Refreshes the view's text lease, then scroll accessibility, then calls any pointer-membership
 * callback.
 */
package app.garravan.reverb.nativeui

class NativeIncidentsScreenRefresh(private val view: NativeIncidentsScreenView) : () -> Unit {
    override fun invoke() { view.textLease?.refresh(); view.refreshScrollAccessibility(); view.pointerMembershipChanged?.invoke() }
}
