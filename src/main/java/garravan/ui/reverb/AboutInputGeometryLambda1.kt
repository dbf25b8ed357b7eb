/*
 * Returns the view's isShown flag for kind 0 and its inputRoot for any other kind.
 */
package garravan.ui.reverb

class AboutInputGeometryLambda1(private val view: ReverbAboutContentView, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> view.isShown
            else -> view.inputRoot
        }
    }

}
