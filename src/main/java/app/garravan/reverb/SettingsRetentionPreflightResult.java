/*
 * Three possible outcomes of a retention preflight check, with no attached data or behaviour.
 */
package app.garravan.reverb;

public enum SettingsRetentionPreflightResult {
  READY,
  UNSAFE,
  SUPERSEDED
}
