/*
 * Plain mutable holder for attachment, visibility and the saved and failed callbacks.
 */
package app.garravan.reverb;

public final class InlineTrimUiCallbackGate {
    public boolean attached;
    public Object failedCallback;
    public Object savedCallback;
    public boolean visible;
}
