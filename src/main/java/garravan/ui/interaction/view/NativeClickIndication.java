/*
 * Receives press lifecycle and hover or focus state changes for showing click feedback.
 */
package garravan.ui.interaction.view;

public interface NativeClickIndication {
    void press(NativePressToken press);

    void release(NativePressToken press);

    void cancel(NativePressToken press);

    void stateEnter(NativeStateToken token);

    void stateExit(NativeStateToken token);
}
