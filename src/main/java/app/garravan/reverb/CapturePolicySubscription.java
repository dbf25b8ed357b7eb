/*
 * Handle whose only operation is close, inherited from Closeable.
 */
package app.garravan.reverb;

import java.io.Closeable;

public interface CapturePolicySubscription extends Closeable {}
