// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package garravan.ui.components

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.launch
import garravan.ui.unit.Dp
import garravan.ui.animation.core.spring

/**
 * Coroutine body shared by the sheet's scrim collector (0), the restart runner (1)
 * and the outlined field's outline collector (any other id).
 */
internal class NativeActionSheetCollector private constructor(
    private val classId: Byte,
    private val owner: Any?,
    continuation: Continuation<Any?>?,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Used by create for ids 0 and 2. create stores the launching scope in l0 after building the
     * instance.
     */
    constructor(owner: Any?, continuation: Continuation<Any?>?, classId: Byte) :
        this(classId, owner, continuation)

    /**
     * Restart runner form, always id 1. The owner is the CoroutineScope that gets cancelled once
     * the function returns. The function is kept in l1 and its input in l0, so create can copy
     * both into a fresh instance.
     */
    constructor(
        function: Function2<*, *, *>?,
        input: NativeActionSheetState.RestartInput?,
        scope: CoroutineScope?,
        continuation: Continuation<Any?>?,
    ) : this(1, scope, continuation) {
        l1 = function
        l0 = input
    }

    /**
     * False until the body first reaches a suspension point. A resume with it true skips setup and
     * treats the incoming result as the value the body was waiting for.
     */
    private var labelFlag = false
    /**
     * l0 and l1 hold what the body needs after a suspension. For the collectors they hold the
     * scope and the channel iterator; for the runner they hold the input and the function.
     */
    private var l0: Any? = null
    private var l1: Any? = null

    /**
     * Every start gets a new instance, so its labelFlag and slots begin clean. The collectors take
     * the receiving scope as value. The runner ignores value and reuses this instance's function,
     * input and owner.
     */
    override fun create(
        value: Any?,
        continuation: Continuation<*>
    ): Continuation<Unit> = when (classId){
        (0).toByte() -> {
            val collector = NativeActionSheetCollector(owner, continuation as Continuation<Any?>?, 0)
            collector.l0 = value
            collector
        }

        (1).toByte() -> {
        val collector = NativeActionSheetCollector(l1 as Function2<*, *, *>?, l0 as NativeActionSheetState.RestartInput?, owner as CoroutineScope?, continuation as Continuation<Any?>?)
        collector
        }

        else -> {
            val collector = NativeActionSheetCollector(owner, continuation as Continuation<Any?>?, 2)
            collector.l0 = value
            collector
        }
        }

    /**
     * value is the CoroutineScope receiver and value2 the caller's continuation. Starting with a
     * successful Unit result makes the first pass run setup, because labelFlag is still false.
     */
    override fun invoke(
        value: Any?,
        value2: Any?
    ): Any? = (create(value as CoroutineScope?, value2 as Continuation<Any?>)as NativeActionSheetCollector).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(
        value: Result<Any?>,
    ): Any? {
        when (classId) {
            (0).toByte() -> {
                val sheet = owner as NativeActionSheet
                val targets = sheet.scrimTargets
                val scope = l0 as CoroutineScope
                var result: Any? = null
                // The scope and iterator are saved and labelFlag set before calling hasNext. If
                // hasNext suspends, the resumed pass then finds them and receives hasNext's
                // Boolean as value.
                val iterator = when (labelFlag) {
                    false -> {
                        value.getOrThrow()
                        targets.iterator().also { iterator ->
                            l0 = scope
                            l1 = iterator
                            labelFlag = true
                            result = iterator.hasNextOrSuspended(this)
                            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                    }

                    true -> {
                        result = value.getOrThrow()
                        l1 as ChannelIterator<*>
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // The loop keeps going without suspending as long as hasNext answers at once. It
                // returns Unit when hasNext gives false, meaning the channel is closed, and
                // COROUTINE_SUSPENDED when hasNext has to wait.
                do
                {
                    if (!(result as Boolean)) return Unit
                    // tryReceive skips at most one queued value. With 0.2 received and 0.5 and 0.9
                    // queued, this pass launches 0.5, and 0.9 is handled on the next pass.
                    var target = (iterator.next() as Number).toFloat()
                    // A newer target already waiting in the channel replaces the received one.
                    val latest = targets.tryReceive().getOrNull() as Float?
                    if (latest != null)
                        target = latest
                    // Each target starts its own child coroutine in the scope. The loop does not
                    // wait for it before reading the next target.
                    scope.launch(block = `NativeActionSheet$3$1`(target, sheet, null) as suspend CoroutineScope.() -> Unit)
                    l0 = scope
                    l1 = iterator
                    labelFlag = true
                    result = iterator.hasNextOrSuspended(this)
                } while (result !== COROUTINE_SUSPENDED)
                return COROUTINE_SUSPENDED
            }

            (1).toByte() -> {
                when (labelFlag) {
                    false -> {
                        value.getOrThrow()
                        val function = l1 as Function2<Any?, Any?, Any?>
                        val input = l0 as NativeActionSheetState.RestartInput
                        labelFlag = true
                        // If the function suspends, the next resume passes through the true
                        // branch. There getOrThrow rethrows any failure, so the scope is cancelled
                        // only after the function completes normally.
                        if (function.invoke(input, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    // After completion the owner scope is cancelled with a NativeSheetDragFinished
                    // cause.
                    true -> value.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (owner as CoroutineScope).cancel(NativeSheetDragFinished())
                return Unit
            }

            else -> {
                // Same conflating loop as id 0, for the outline's targets.
                val outline = owner as NativeOutlinedFieldOutline
                val targets = outline.targets
                val scope = l0 as CoroutineScope
                var result: Any? = null
                val iterator = when (labelFlag) {
                    false -> {
                        value.getOrThrow()
                        targets.iterator().also { iterator ->
                            l0 = scope
                            l1 = iterator
                            labelFlag = true
                            result = iterator.hasNextOrSuspended(this)
                            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                    }

                    true -> {
                        result = value.getOrThrow()
                        l1 as ChannelIterator<*>
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                do
                {
                    if (!(result as Boolean)) return Unit
                    // Outline targets arrive as Dp and are unwrapped to their Float value before
                    // launching.
                    var target = (iterator.next() as Dp).value
                    // A newer target already waiting in the channel replaces the received one.
                    val latest = targets.tryReceive().getOrNull() as Dp?
                    if (latest != null)
                        target = latest.value
                    // Each outline target starts its own child coroutine in the scope, which the
                    // loop does not wait for.
                    val next = Dp(target)
                    scope.launch {
                        // Animate the outline stroke toward the newest target.
                        if (next != outline.thickness.targetValue) {
                            outline.thickness.animateTo(next, spring(dampingRatio = 0.9f, stiffness = 1400f)) { outline.view.invalidate() }
                        }
                    }
                    l0 = scope
                    l1 = iterator
                    labelFlag = true
                    result = iterator.hasNextOrSuspended(this)
                } while (result !== COROUTINE_SUSPENDED)
                return COROUTINE_SUSPENDED
            }
        }
    }
}

/** Runs the suspending [ChannelIterator.hasNext]; when it suspends, [continuation] is resumed with its result. */
private fun ChannelIterator<*>.hasNextOrSuspended(continuation: Continuation<Any?>): Any? =
    (suspend { hasNext() }).startCoroutineUninterceptedOrReturn(continuation)
