/*
 * Three outcomes for an output asset during cleanup: present, missing, or unavailable.
 */
package app.garravan.reverb;

public enum OutputCleanupAssetState { PRESENT, MISSING, UNAVAILABLE }
