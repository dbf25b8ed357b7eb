/*
 * Reasons a ring stops admitting reads; once one is set, reserve returns null.
 */
package app.garravan.reverb;

public enum CapturePcmRing$Terminal { EXHAUSTED, STOP, TEARDOWN, WRITER_FAILURE, INPUT_FAILURE }
