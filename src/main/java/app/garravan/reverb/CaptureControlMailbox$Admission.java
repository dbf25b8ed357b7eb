/*
 * Outcomes of offering a ticket: accepted, closed, full, or dispatch failed.
 */
package app.garravan.reverb;

public enum CaptureControlMailbox$Admission {
    ACCEPTED,
    CLOSED,
    FULL,
    DISPATCH_FAILED;

}
