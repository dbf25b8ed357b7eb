package app.garravan.reverb

data class SilenceGatePreferenceSnapshot(
    @JvmField val raw: String?,
    @JvmField val config: SilenceGateConfig,
)
