/*
 * Four-valued result enum with no fields; callers distinguish outcomes by constant.
 */
package app.garravan.reverb;

public enum DeferredKnownCaptureStopResult {
    DURABLE,
    FAILED_REARMED,
    FAILED_UNCERTAIN,
    SUPERSEDED
}
