/*
 * Singleton that exposes ReverbIcon.Check through the static field check.
 */
package garravan.ui.reverb;

public final class ReverbMenuIcons {
    public static final ReverbMenuIcons INSTANCE = new ReverbMenuIcons();
    public static final ReverbIcon check = ReverbIcon.Check;
}
