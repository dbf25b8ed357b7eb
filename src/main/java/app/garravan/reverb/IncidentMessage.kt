/*
 * Bundles an optional description, an optional fallback incident kind and an integer exit reason
 * into one module-internal value.
 */
package app.garravan.reverb

internal data class IncidentMessage(val description: String?, val fallbackKind: RecordingIncidentKind?, val exitReason: Int)
