/*
 * Build-time flags of the app, written by hand because the Maven build generates no BuildConfig.
 * ENABLE_STUTTERING_TRANSITIONS is a debugging switch for the main screen's transitions and is
 * off in this build. The version shown by About comes from the manifest's versionName.
 */
package app.garravan.reverb;

public final class BuildConfig {
    public static final boolean ENABLE_STUTTERING_TRANSITIONS = false;

    private BuildConfig() {}
}
