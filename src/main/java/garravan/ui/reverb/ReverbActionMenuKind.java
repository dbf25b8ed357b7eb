/*
 * The two kinds of action menu: recordings and incidents.
 */
package garravan.ui.reverb;

public enum ReverbActionMenuKind {
    RECORDINGS,
    INCIDENTS
}
