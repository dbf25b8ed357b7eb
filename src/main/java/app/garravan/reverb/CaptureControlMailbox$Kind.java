/*
 * Ticket kinds: NORMAL, EMERGENCY and TERMINAL; each ticket carries one.
 */
package app.garravan.reverb;

public enum CaptureControlMailbox$Kind {
    NORMAL,
    EMERGENCY,
    TERMINAL;

}
