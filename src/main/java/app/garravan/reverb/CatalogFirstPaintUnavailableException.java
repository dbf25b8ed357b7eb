/*
 * IOException subclass carrying only a message, so IOException handlers also catch it.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class CatalogFirstPaintUnavailableException extends IOException {
    public CatalogFirstPaintUnavailableException(String message) {
        super(message);
    }
}
