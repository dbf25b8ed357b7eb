/*
 * Lists the two font family choices: default and sans-serif.
 */
package app.garravan.reverb.nativeui;

public enum ReverbFontFamily {
  DEFAULT,
  SANS_SERIF,
}
