/*
 * Holds the single process-wide PreviewQuietCoordinator, created when this class initialises.
 */
package app.garravan.reverb;

public abstract class PreviewQuietCoordinatorKt {
    public static final PreviewQuietCoordinator previewQuietCoordinator = new PreviewQuietCoordinator();
}
