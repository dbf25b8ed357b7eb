/*
 * Callback that takes an open document descriptor and returns a catalog observation for it, or
 * null when the document cannot be shown to be stable. It reads the native identity, checks the
 * size against the expected metadata, queries fresh provider metadata and compares it, rereads the
 * native identity, and only then encodes that identity into a colon-separated token.
 */
package app.garravan.reverb;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.util.Base64;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class DocumentFdObservationLambda implements Function1<ParcelFileDescriptor, ProviderCatalogObservation> {
    public final boolean $adoptObservedModified;
    public final Context $context;
    public final DocumentIdentityMetadata $metadata;
    public final CancellationSignal $signal;
    public final Uri $uri;

    public DocumentFdObservationLambda(Uri uri, DocumentIdentityMetadata metadata, Context context, CancellationSignal signal, boolean adoptObservedModified) {
        this.$uri = uri;
        this.$metadata = metadata;
        this.$context = context;
        this.$signal = signal;
        this.$adoptObservedModified = adoptObservedModified;
    }

    // Builds a stable identity only if the provider metadata and the native file identity
    // stay the same before and after the metadata query.
    @Override // kotlin.jvm.functions.Function1
    public final ProviderCatalogObservation invoke(ParcelFileDescriptor descriptor) {
        DocumentNativeIdentity documentNativeIdentity = PcmNormalizer.documentNativeIdentity(this.$uri.toString(), descriptor.getFileDescriptor());
        if (documentNativeIdentity == null) {
            return null;
        }
        String id = documentNativeIdentity.id;
        long sizeBytes = documentNativeIdentity.sizeBytes;
        long device = documentNativeIdentity.device;
        long inode = documentNativeIdentity.inode;
        long changedSeconds = documentNativeIdentity.changedSeconds;
        long changedNanos = documentNativeIdentity.changedNanos;
        DocumentIdentityMetadata expected = this.$metadata;
        String displayName = expected.getDisplayName();
        Long expectedSize = expected.getSizeBytes();
        // A null expected size skips the size check; otherwise a mismatch with the native size
        // returns null before any query is made.
        if (expectedSize == null || expectedSize.longValue() == sizeBytes) {
            DocumentIdentityMetadata metadata = PcmNormalizer.queryDocumentIdentityMetadata$app(this.$context, this.$uri, this.$signal);
            if (metadata == null) {
                return null;
            }
            // Copying the fresh modifiedMillis into the expected metadata leaves every other field
            // to decide equality, so a changed modification time alone is tolerated.
            if (this.$adoptObservedModified) {
                expected = new DocumentIdentityMetadata(expected.getDocumentId(), displayName, expected.getMimeType(), expected.getSizeBytes(), metadata.getModifiedMillis());
            }
            if (!expected.equals(metadata)) {
                return null;
            }
            // The same descriptor is read again; any field difference, or a null result, fails the
            // equals check below.
            DocumentNativeIdentity reread = PcmNormalizer.documentNativeIdentity(this.$uri.toString(), descriptor.getFileDescriptor());
            if (!documentNativeIdentity.equals(reread)) {
                return null;
            }
            // The id's UTF-8 bytes are Base64url-encoded without padding, so the id part contains
            // no colons and the token splits cleanly; for id "ab", size 1024, device 5, inode 77,
            // 1700 s and 0 ns the token is documentfd:YWI:1024:5:77:1700:0.
            byte[] bytes = id.getBytes(Charsets.UTF_8);
            return new ProviderCatalogObservation(displayName, "documentfd:" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + ":" + sizeBytes + ":" + device + ":" + inode + ":" + changedSeconds + ":" + changedNanos);
        }
        return null;
    }
}
