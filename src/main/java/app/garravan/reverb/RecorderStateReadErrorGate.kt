/*
 * Queues pending process incident retries without duplicates, lists the incidents queued for a
 * root directory, and hands that root's retries to a consumer once each before dropping them.
 */
package app.garravan.reverb

import java.io.File

internal class RecorderStateReadErrorGate {
	private data class CauseSignature(
		val type: String,
		val message: String?
	)

	private val lastFailure = ArrayList<PendingProcessIncidentRetry>()

	fun enqueue(retry: PendingProcessIncidentRetry) {
		// Skip a retry already queued for the same process, stop token and publication.
		val duplicate = lastFailure.any { existing ->
			existing.root == retry.root &&
				existing.expectedPid == retry.expectedPid &&
				existing.expectedProcessStartElapsedRealtimeMillis == retry.expectedProcessStartElapsedRealtimeMillis &&
				existing.stopToken?.values == retry.stopToken?.values &&
				existing.publicationEpoch == retry.publicationEpoch
		}
		/**
		 * Matching compares stop token values, so two tokens with equal values count as one.
		 */
		if (!duplicate) lastFailure.add(retry)
	}

	fun incidents(root: File): List<RecordingIncident> = lastFailure.mapNotNull { retry ->
		retry.incident.takeIf { retry.root == root }
	}

	fun retryOwned(root: File, consumer: (PendingProcessIncidentRetry) -> Unit) {
		val iterator = lastFailure.iterator()
		while (iterator.hasNext()) {
			val retry = iterator.next()
			if (retry.root != root) continue
			// A retry is removed only after consumer returns; if it throws, that retry and later
			// ones stay queued.
			consumer(retry)
			iterator.remove()
		}
	}
}
