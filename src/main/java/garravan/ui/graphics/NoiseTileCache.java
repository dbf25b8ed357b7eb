package garravan.ui.graphics;

import android.graphics.Bitmap;

import kotlin.Result;
import kotlin.jvm.functions.Function0;

/**
 * Holds the generator of the shared noise tile and its published outcome.
 */
public final class NoiseTileCache {
  public final Function0<? extends Bitmap> generate;

  /** Non-null only after either the bitmap or the terminal exception has been published. */
  public volatile Result terminal;

  /** Set once generation has been started. */
  public boolean started;

  public NoiseTileCache(Function0<? extends Bitmap> generate) { this.generate = generate; }

}
