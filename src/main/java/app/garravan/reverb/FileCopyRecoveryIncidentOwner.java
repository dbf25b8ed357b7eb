/*
 * Two mutable flags, both starting false, with no methods or synchronization.
 */
package app.garravan.reverb;

public final class FileCopyRecoveryIncidentOwner {
    public boolean reported;
    public boolean retired;
}
