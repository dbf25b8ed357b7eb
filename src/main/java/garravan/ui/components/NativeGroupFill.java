package garravan.ui.components;

/** Fill presets for a grouped surface. */
public enum NativeGroupFill {
    /** The groups background. */
    FIELD,
    /** One step up. */
    RAISED,
    /** Two steps up. */
    HIGHEST,
    /** The primary container color. */
    PRIMARY_CONTAINER,
}
