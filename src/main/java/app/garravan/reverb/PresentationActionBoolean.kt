/*
 * Bound callback that ends an inline seek gesture on the revision held as its receiver.
 */
package app.garravan.reverb

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * When the argument is false, the pending resume is revoked before finishInlineSeek runs, so that
 * call sees the revoked state.
 */
class PresentationActionBoolean(arity: Int, boundReceiver: Any?, owner: Class<*>?, refName: String?, signature: String?, flags: Int) : FunctionReferenceImpl(arity, boundReceiver, owner, refName, signature, flags), Function1<Boolean, Any?> { override fun invoke(p1: Boolean) { val surface = receiver as NativeRecordingInlinePlayerController.Revision; if (!p1) { surface.playbackBookkeeping.revokeResume() }; surface.finishInlineSeek() } }
