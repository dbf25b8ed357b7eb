package app.garravan.reverb.nativeui

// Yields the wheel owner only while the attached, idle target's loaded capacity still matches the shown maximum.
private class WheelOwnerLookup(
    private val captured: QuickTileInlineView,
) : Function0<Any?> {
    /**
     * Any failed check yields null, so a stale or busy target never hands out its wheel owner.
     */
    override fun invoke(): Any? = captured.run {
        val id = owner.admission() ?: return@run null
        if (!owner.attached || owner.target.busy) return@run null
        val state = owner.capacityLoad.ready(id) ?: return@run null
        // A wheel built for a different maximum than the loaded capacity is treated as stale.
        if (quickTileRepresentableSeconds(state.maximumSeconds) != maximum) return@run null
        return@run owner.target.wheelOwner(id)
    }
}
