/*
 * Immutable pairing of a document Uri with the publication observation recorded for it, usable as
 * a map key or set element because equality and hashing cover both fields.
 */
package app.garravan.reverb;

import android.net.Uri;

public final class ObservedDocumentPublication {
    public final Uri uri;
    public final DocumentPublicationObservation state;

    public ObservedDocumentPublication(Uri uri, DocumentPublicationObservation state) {
        this.uri = uri;
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObservedDocumentPublication)) {
            return false;
        }
        ObservedDocumentPublication publication = (ObservedDocumentPublication) o;
        // Equal only when both uri and state match, so the same uri seen in two different states
        // gives two distinct observations.
        return uri.equals(publication.uri) && state.equals(publication.state);
    }

    @Override
    public final int hashCode() {
        return uri.hashCode() * 31 + state.hashCode();
    }

    @Override
    public final String toString() {
        return "ObservedDocumentPublication(uri=" + uri + ", state=" + state + ")";
    }
}
