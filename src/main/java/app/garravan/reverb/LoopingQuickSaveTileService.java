/*
 * Final subclass of QuickSaveTileService that declares no members and inherits everything.
 */
package app.garravan.reverb;

public final class LoopingQuickSaveTileService extends QuickSaveTileService {}
