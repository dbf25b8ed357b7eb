/*
 * Three-way answer to whether a tile is added, allowing an unknown result.
 */
package app.garravan.reverb;

public enum QuickSaveTileAddedState {
    ADDED,
    NOT_ADDED,
    UNKNOWN
}
