/*
 * A pointer's id within a gesture: the long that NativeRootPointerChange.id carries, counted up by
 * NativeMotionPointerSource.nextId for each new Android pointer.
 */
package app.garravan.reverb

typealias PointerId = Long
