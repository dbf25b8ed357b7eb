/*
 * Four save lifecycle phases, in declaration order.
 */
package app.garravan.reverb;

public enum SavePhase { QUEUED, SAVING, RECOVERING, FAILED }
