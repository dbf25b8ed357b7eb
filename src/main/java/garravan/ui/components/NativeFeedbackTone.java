package garravan.ui.components;

/** Visual intent of a feedback surface. */
public enum NativeFeedbackTone {
    /** Ordinary app progress or status. */
    INFO,
    /** Successful completion. */
    SUCCESS,
    /** Error. */
    ERROR
}
