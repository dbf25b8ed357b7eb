/*
 * Records the state seen for a storage path and whether it was a regular file. Equality and
 * hashing cover both fields.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

/** One observation of a storage path. */
public final class StoragePathObservation {
  @NonNull public final StoragePathState state;
  public final boolean isRegularFile;

  /**
   * Without a flag, the observation records the path as not a regular file, whatever the state.
   */
  public StoragePathObservation(@NonNull StoragePathState state) {
    this(state, false);
  }

  public StoragePathObservation(@NonNull StoragePathState state, boolean isRegularFile) {
    this.state = state;
    this.isRegularFile = isRegularFile;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StoragePathObservation)) {
      return false;
    }
    StoragePathObservation observation = (StoragePathObservation) o;
    // An observation with the same state but a different file flag is a different value.
    return state == observation.state && isRegularFile == observation.isRegularFile;
  }

  @Override
  public int hashCode() {
    return state.hashCode() * 31 + Boolean.hashCode(isRegularFile);
  }

  @Override
  public String toString() {
    return "StoragePathObservation(state=" + state + ", isRegularFile=" + isRegularFile + ")";
  }
}
