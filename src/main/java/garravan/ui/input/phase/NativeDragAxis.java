/*
 * Names the two axes a drag can follow.
 */
package garravan.ui.input.phase;

public enum NativeDragAxis {
    HORIZONTAL,
    VERTICAL;
    
    NativeDragAxis() {
    }
}
