/*
 * Receives the seconds a duration binding shows once an interaction has finished.
 */
package app.garravan.reverb;

public interface DurationCallback {
    void invoke(int seconds);
}
