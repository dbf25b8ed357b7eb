/*
 * An identity token. Each incident card holds its own token as the key of its row menu, compared
 * by identity only; the shared INSTANCE is the adapter payload that asks for a menu-only redraw.
 */
package garravan.ui.reverb

class ViewportToken {
    companion object {
        @JvmField
        val INSTANCE = ViewportToken()
    }
}
