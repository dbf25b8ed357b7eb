/*
 * What a staging output was created for: a durable save copy, or a range export whose staging is
 * tracked until it is published. storageCode is written into staging names; legacyWireName is the
 * spelling older names used.
 */
package app.garravan.reverb

enum class StagingOutputKind(@JvmField val storageCode: Int, @JvmField val legacyWireName: String) {
    COPY(0, "copy"),
    EXPORT_TRACKED(1, "export"),
}
