/*
 * Mutable holder for one message string, null until assigned.
 */
package app.garravan.reverb;

public final class RecorderErrorState$CommandError {
    public String message;
}
