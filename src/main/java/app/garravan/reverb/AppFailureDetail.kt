/*
 * Pairs a failure reason with its optional type, numeric code and reported text.
 */
package app.garravan.reverb

internal data class AppFailureDetail(
    val reason: AppFailureReason,
    val type: String?,
    val code: Int?,
    val reported: String?
)
