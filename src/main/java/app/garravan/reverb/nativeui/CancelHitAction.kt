package app.garravan.reverb.nativeui

// The cancel button's accessibility lease at a point of the button.
internal class CancelHitAction(
    private val view: ReverbStandardIconButtonView,
) : (Pocket2DOffset) -> NativeAccessibilityLease? {
    override fun invoke(offset: Pocket2DOffset): NativeAccessibilityLease? = view.accessibilityLeaseAt(offset)
}
