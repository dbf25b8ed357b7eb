/*
 * Watches a content setting and reloads a shared cached animator duration scale whenever it
 * changes. Failed reads are retried on the handler with doubling delays. The ref must hold a cache
 * before any refresh runs. Every read, write and reschedule happens while holding that cache's
 * lock.
 */
package garravan.ui.interaction.view

import android.database.ContentObserver
import android.os.Handler
import kotlin.jvm.internal.Ref
import garravan.ui.graphics.Matrix

internal class AnimatorDurationScaleObserver(
    private val handler: Handler,
    private val state: Ref.ObjectRef<CachedAnimatorDurationScale>,
) : ContentObserver(handler) {

    /**
     * A single reusable runnable, so a pending retry can be removed before another is posted.
     */
    val retry = Runnable { refresh() }

    override fun onChange(
        selfChange: Boolean,
    ) {
        refresh()
    }

    fun refresh() {
        val scale = state.element
            ?: throw UninitializedPropertyAccessException("lateinit property state has not been initialized")
        synchronized(scale) {
            val retryDelayMillis =
                try {
                    scale.beforeRefresh()
                    scale.value = Matrix.normalizeAnimatorDurationScale(
                        scale.readSetting().toFloat(),
                    )
                    // A successful read resets the backoff to one second, and null means no retry
                    // is scheduled.
                    scale.retryDelayMillis = 1000L
                    null
                } catch (e: RuntimeException) {
                    // Back off exponentially, capped at 30 seconds.
                    val delay = scale.retryDelayMillis
                    scale.retryDelayMillis =
                        (delay * 2L).coerceAtMost(
                            30000L,
                        )
                    // The delay used now is the value before doubling. Example: retries wait 1000,
                    // 2000, 4000, 8000, 16000, then 30000 from then on.
                    delay
                }

            // Any queued retry is dropped first, so at most one retry is ever pending.
            handler.removeCallbacks(retry)
            if (retryDelayMillis != null) {
                handler.postDelayed(retry, retryDelayMillis)
            }
        }
    }
}
