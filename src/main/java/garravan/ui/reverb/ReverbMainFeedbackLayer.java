/*
 * The layers a ReverbMainFeedbackPlacement can name in its layer field.
 */
package garravan.ui.reverb;

public enum ReverbMainFeedbackLayer {
    SCREEN,
    LIBRARY,
    INCIDENTS
}
