/*
 * Two constants, HORIZONTAL and VERTICAL, declared here with no behaviour of their own.
 */
package app.garravan.reverb;

public enum NativeDragAxis {
    HORIZONTAL,
    VERTICAL
}
