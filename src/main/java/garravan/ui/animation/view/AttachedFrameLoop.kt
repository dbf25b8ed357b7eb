/*
 * Ties a repeating job to an owner's lifetime in one of two modes, chosen by the constructor. In
 * the coroutine mode, schedule launches a frame-loop job while the loop is attached, the scope is
 * active and the work check passes, and close cancels that job. In the service mode, a lifecycle
 * observer is registered, bindIfNeeded binds ReverbService once the lifecycle is at least STARTED,
 * and close removes the observer and unbinds. The generation counter is incremented on each
 * launch, bind attempt, failed bind, unbind and coroutine-mode close. The new value is handed to
 * the launched request or the bind candidate.
 */
package garravan.ui.animation.view

import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

import app.garravan.reverb.DispatchReference
import app.garravan.reverb.NativeSettingsOwnerAction
import app.garravan.reverb.NativeSettingsServiceBinding.BindCandidate
import app.garravan.reverb.ReverbService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import garravan.ui.runtime.MonotonicFrameClock

/**
 * Either a frame loop running in a coroutine scope ([classId] 0) or a service binding that
 * follows a lifecycle ([classId] 1); the shared fields hold different values in each case.
 */
class AttachedFrameLoop : AutoCloseable {
    var attached: Boolean = false

    val scope: Any
    val hasWork: Any
    private val classId: Byte
    var job: Any? = null
    var sample: Any? = null
    var clock: Any? = null

    var closed: Boolean = false
    var generation: Long = 0L

    constructor(scope: CoroutineScope, hasWork: () -> Boolean, sample: DispatchReference) {
        this.classId = 0
        this.scope = scope
        this.hasWork = hasWork
        this.sample = sample
        // The scope must carry a MonotonicFrameClock; otherwise requireNotNull throws at
        // construction.
        this.clock = requireNotNull(scope.coroutineContext[MonotonicFrameClock])
    }

    constructor(scope: Context, hasWork: LifecycleRegistry) {
        this.classId = 1
        this.scope = scope
        this.hasWork = hasWork
        // The observer is kept in job so that close can remove it from the same registry.
        val observer = NativeSettingsOwnerAction(this, 5.toByte())
        this.job = observer
        hasWork.addObserver(observer)
    }

    fun bindIfNeeded() {
        val context = scope as Context
        // In this mode clock holds the current bind candidate, so while it is non-null no second
        // bind is started.
        if (!closed && attached && clock == null && (hasWork as LifecycleRegistry).currentState >= Lifecycle.State.STARTED) {
            generation += 1
            val candidate = BindCandidate(generation, this)
            clock = candidate
            val bound = runCatching {
                context.bindService(Intent(context, ReverbService::class.java), candidate, 0)
            }.getOrDefault(false)
            // A bind that throws counts as false. The candidate is dropped only if it is still the
            // current one, and then generation moves on.
            if (!bound && clock === candidate) {
                clock = null
                generation += 1
                sample = null
            }
        }
    }

    override fun close() {
        if (classId.toInt() == 0) {
            if (!closed) {
                closed = true
                attached = false
                generation += 1
                (job as Job?)?.cancel(null)
                job = null
            }
            return
        }
        if (!closed) {
            closed = true
            (hasWork as LifecycleRegistry).removeObserver(job as NativeSettingsOwnerAction)
            unbindCurrentConnection()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun schedule() {
        val scope = this.scope as CoroutineScope
        if (!closed && attached && scope.isActive && (hasWork as () -> Boolean)()) {
            // A new job is launched only when none exists or the previous one is no longer active,
            // so repeated calls do not stack loops.
            val job = this.job as Job?
            if (job == null || !job.isActive) {
                generation += 1
                // Launching lazily and starting afterwards ensures job is assigned before the
                // block can run.
                val launched = scope.launch(
                    start = CoroutineStart.LAZY,
                    block = ViewFrameLoopRequest(this, generation, null)
                )
                this.job = launched
                launched.start()
            }
        }
    }

    fun unbindCurrentConnection() {
        val candidate = clock as BindCandidate?
        if (candidate != null) {
            clock = null
            generation += 1
            sample = null
            // The fields are cleared before unbinding, so the state is reset even when
            // unbindService throws, and that error is ignored.
            runCatching { (scope as Context).unbindService(candidate) }
        }
    }
}
