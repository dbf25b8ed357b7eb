/*
 * Runs one of two suspendable tasks picked by classId. Kind 0 follows the mutate flow of
 * MutatorMutexMutate2 but calls its block with a receiver: register a Mutator for the scope's Job,
 * lock the MutatorMutex's Mutex, run the block, unlock, then clear the mutator if it is still
 * current. Kind 1 locks RecordingRepository.mutex, checks that the recording's content still
 * matches, and only then writes the waveform cache through the DAO, returning whether it updated.
 * Both record progress in label and keep live values in the l fields and block for resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package garravan.ui.foundation

import android.content.Context
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingRepository
import app.garravan.reverb.recordingContentIdentityMatches
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

internal class MutatorMutexMutateWith2 : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Kind 0 copies its parameters and puts the scope in l0; kind 1 ignores value and rebuilds
     * from this instance's context, entity, hash and file held in l0, receiver, priority and
     * mutex.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId.toInt()) {
        0 -> {
            val result = MutatorMutexMutateWith2(
                priority = priority as MutatePriority,
                mutex = mutex as MutatorMutex,
                block = block as (Any?, Continuation<Any?>) -> Any?,
                receiver = receiver,
                continuation = completion as Continuation<Any?>,
            )
            result.l0 = value
            result
        }
        else -> MutatorMutexMutateWith2(
            context = l0 as Context,
            entity = receiver as RecordingEntity,
            contentHash = priority as String,
            file = mutex as String,
            continuation = completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as MutatorMutexMutateWith2).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId.toInt()) {
            0 -> {
                // Runs the block on the receiver under the mutex's lock while the mutator is current.
                val mutatorRef = (mutex as MutatorMutex).currentMutator as AtomicReference<MutatorMutex.Mutator?>
                val mutator: MutatorMutex.Mutator
                when (label.toInt()) {
                    0 -> {
                        result.getOrThrow()
                        val scope = l0 as CoroutineScope
                        // tryMutateOrCancel throws for a priority below the current one, before
                        // the lock is requested.
                        mutator = MutatorMutex.Mutator(
                            priority = priority as MutatePriority,
                            job = scope.coroutineContext.get(Job.Key) as Job,
                        )
                        (mutex as MutatorMutex).tryMutateOrCancel(mutator)
                    }
                    1, 2 -> mutator = l1 as MutatorMutex.Mutator
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val value: Any?
                try {
                    val lock: Mutex
                    if (label.toInt() == 0) {
                        lock = (mutex as MutatorMutex).mutex as Mutex
                        l0 = null
                        l1 = mutator
                        l2 = lock
                        // The mutator and lock are saved before waiting, so resuming at label 1 or
                        // 2 can restore them.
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
                            value = (block as (Any?, Continuation<Any?>) -> Any?).invoke(receiver, this)
                            if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } else {
                            value = result.getOrThrow()
                        }
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                    // Unlocking comes before the mutator is cleared, and a failure in the block
                    // still releases the lock through the inner catch.
                    lock.unlock(null)
                } catch (e: Throwable) {
                    while (!mutatorRef.compareAndSet(mutator, null) && mutatorRef.get() == mutator) Unit
                    throw e
                }
                // The mutator is cleared only while the reference still holds it, so a newer
                // mutator is left in place.
                while (!mutatorRef.compareAndSet(mutator, null) && mutatorRef.get() == mutator) Unit
                return value
            }
            else -> {
                // Updates the waveform cache under the repository lock if the recording content still matches.
                val lock: Mutex
                val updated: Boolean
                // Label 2 means the cache update resumed: its Boolean becomes the result, and the
                // lock is released even if it failed.
                if (label.toInt() == 2) {
                    lock = l2 as Mutex
                    try {
                        updated = result.getOrThrow() as Boolean
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                } else {
                    val context: Context
                    val entity: RecordingEntity
                    val contentHash: String
                    val file: String
                    when (label.toInt()) {
                        0 -> {
                            result.getOrThrow()
                            // Holding the repository-wide lock keeps the identity check and the
                            // write together against other holders of RecordingRepository.mutex.
                            lock = RecordingRepository.mutex as Mutex
                            context = l0 as Context
                            entity = receiver as RecordingEntity
                            contentHash = priority as String
                            file = mutex as String
                            l2 = lock
                            l1 = context
                            l3 = entity
                            // In kind 1, block carries contentHash across the lock wait, with
                            // entity in l3 and file in l4.
                            block = contentHash
                            l4 = file
                            label = 1
                            if ((suspend { lock.lock(null) }).startCoroutineUninterceptedOrReturn(this as Continuation<Unit>) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                        1 -> {
                            file = l4 as String
                            contentHash = block as String
                            entity = l3 as RecordingEntity
                            context = l1 as Context
                            lock = l2 as Mutex
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        // If the stored content no longer matches, nothing is written and the
                        // result is false; otherwise the DAO's Boolean is returned.
                        updated = if (!recordingContentIdentityMatches(context, entity, null)) {
                            false
                        } else {
                            val dao = RecordingRepository.dao(context)
                            // The saved inputs are dropped before the update, keeping only the
                            // lock that the label 2 resume must release.
                            l2 = lock
                            l1 = null
                            l3 = null
                            block = null
                            l4 = null
                            label = 2
                            dao.updateWaveformCache(entity, contentHash, file)
                        }
                    } catch (e: Throwable) {
                        // Any failure in the check or the update releases the repository lock
                        // before rethrowing.
                        lock.unlock(null)
                        throw e
                    }
                }
                lock.unlock(null)
                return updated
            }
        }
    }

    /**
     * 0 for the mutate task and 1 for the waveform-cache update, fixed by the constructor used.
     */
    private val classId: Byte
    private var l0: Any? = null
    private var l1: Any? = null
    private var l2: Any? = null
    private var l3: Any? = null
    /**
     * Meaning depends on classId: receiver is the block's receiver or the entity, mutex a
     * MutatorMutex or the file, priority a MutatePriority or the content hash.
     */
    private val receiver: Any?
    private val mutex: Any?
    private val priority: Any?
    private var block: Any? = null
    private var l4: Any? = null
    private var label: Byte = 0

    constructor(
        priority: MutatePriority,
        mutex: MutatorMutex,
        block: (Any?, Continuation<Any?>) -> Any?,
        receiver: Any?,
        continuation: Continuation<Any?>?,
    ) : super(2, continuation) {
        classId = 0
        this.priority = priority
        this.mutex = mutex
        this.block = block
        this.receiver = receiver
    }

    /**
     * The context goes to l0, where create reads it to build each new instance.
     */
    constructor(
        context: Context,
        entity: RecordingEntity,
        contentHash: String,
        file: String,
        continuation: Continuation<Any?>,
    ) : super(2, continuation) {
        classId = 1
        l0 = context
        receiver = entity
        priority = contentHash
        mutex = file
    }
}
