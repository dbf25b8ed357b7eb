/*
 * Declares an empty final class that carries no state.
 */
package app.garravan.reverb.nativeui;

public final class IncidentCardMenuIdentity {
}
