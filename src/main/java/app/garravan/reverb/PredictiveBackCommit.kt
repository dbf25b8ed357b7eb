/* Lets Kotlin callers reach the commit duration of PredictiveBackMotionKt as a top-level function. */
@file:JvmName("PredictiveBackCommit")
package app.garravan.reverb

fun predictiveBackCommitDurationMillis(progress: Float): Int = PredictiveBackMotionKt.predictiveBackCommitDurationMillis(progress)
