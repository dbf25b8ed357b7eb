/*
 * Four possible outcomes of a draft hydration attempt; the constants carry no data.
 */
package app.garravan.reverb;

public enum SettingsDraftHydrationResult {
  APPLIED,
  SUPERSEDED,
  RETIRED,
  NOT_NEEDED
}
