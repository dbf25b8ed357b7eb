/*
 * Holds an unmodifiable default column list: the openable display name followed by the size.
 */
package app.garravan.reverb;

import android.provider.OpenableColumns;

import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class VerifiedRecordingFileProviderKt {
  /**
   * Any attempt to change this list throws UnsupportedOperationException.
   */
  public static final List<String> VERIFIED_FILE_PROVIDER_DEFAULT_COLUMNS = Collections.unmodifiableList(
      CollectionsKt.listOf(new String[] {
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE
      })
  );
}
