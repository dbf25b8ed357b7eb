/*
 * Runs a caller's block as the current mutator of a MutatorMutex. It registers a Mutator for the
 * calling coroutine's Job through tryMutateOrCancel, which cancels any current mutator of equal or
 * lower priority. It then waits for the Mutex, runs the block and unlocks. Work is split into
 * resumable steps numbered by label, and l1 and l2 keep the mutator and lock across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package garravan.ui.foundation

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** Runs [block] under the mutex's lock while its mutator is registered as the current one. */
internal class MutatorMutexMutate2(
    private val priority: MutatePriority,
    private val mutex: MutatorMutex,
    private val block: (Continuation<Any?>) -> Any?,
    continuation: Continuation<Any?>?,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Each call builds a new instance with the scope in l0, leaving this one unchanged.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val result = MutatorMutexMutate2(priority, mutex, block, completion as Continuation<Any?>)
        result.l0 = value
        return result
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as MutatorMutexMutate2).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val mutatorRef = mutex.currentMutator as AtomicReference<MutatorMutex.Mutator?>
        val mutator: MutatorMutex.Mutator
        when (label.toInt()) {
            0 -> {
                result.getOrThrow()
                val scope = l0 as CoroutineScope
                // The mutator carries the scope's Job so a later, stronger mutator can cancel this
                // coroutine.
                mutator = MutatorMutex.Mutator(
                    priority,
                    scope.coroutineContext.get(Job.Key) as Job,
                )
                // A priority that is too low throws here, before the lock is taken and before
                // anything needs clearing.
                mutex.tryMutateOrCancel(mutator)
            }
            1, 2 -> mutator = l1 as MutatorMutex.Mutator
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        val value: Any?
        try {
            val lock: Mutex
            if (label.toInt() == 0) {
                lock = mutex.mutex as Mutex
                l0 = null
                l1 = mutator
                l2 = lock
                // Label 1 marks the wait for the lock and label 2 the wait for the block; the
                // mutator and lock are stored first so a resume can restore them.
                label = 1
                if ((suspend { lock.lock(null) }).startCoroutineUninterceptedOrReturn(this as Continuation<Unit>) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } else {
                lock = l2 as Mutex
                if (label.toInt() == 1) result.getOrThrow()
            }
            try {
                if (label.toInt() == 1) {
                    l0 = null
                    l1 = mutator
                    l2 = lock
                    label = 2
                    value = block.invoke(this)
                    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else {
                    value = result.getOrThrow()
                }
            } catch (e: Throwable) {
                // The lock is released on failure as well as success, so a failing or cancelled
                // block never leaves it held.
                lock.unlock(null)
                throw e
            }
            lock.unlock(null)
        } catch (e: Throwable) {
            while (!mutatorRef.compareAndSet(mutator, null) && mutatorRef.get() == mutator) Unit
            throw e
        }
        // Clears the reference only while it still points at this mutator; a newer mutator that
        // replaced it stays current.
        while (!mutatorRef.compareAndSet(mutator, null) && mutatorRef.get() == mutator) Unit
        return value
    }

    private var l0: Any? = null
    private var l1: Any? = null
    private var l2: Any? = null
    private var label: Byte = 0
}
