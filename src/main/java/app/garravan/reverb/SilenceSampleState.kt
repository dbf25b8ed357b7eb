/*
 * Immutable snapshot a sample request publishes: progress, 96 peak bins, completion, cancellation
 * and error details.
 */
package app.garravan.reverb

internal data class SilenceSampleState(
    val progress: Float = 0f,
    val sampleRate: Int = 0,
    val peaks: List<Float> = List(96) { -120f },
    val complete: Boolean = false,
    val error: String? = null,
    val cancelled: Boolean = false,
    val held: Boolean = false,
    val elapsedMillis: Long = 0L,
    val tooShort: Boolean = false,
    val errorCause: Throwable? = null,
)
