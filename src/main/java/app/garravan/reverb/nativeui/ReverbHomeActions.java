/*
 * Bundles seven home-screen callbacks, six taking one argument and one taking none, as an
 * immutable value with field-wise equality, hashing and a readable string form. The raw Function1
 * types carry no argument type, so each callback receives an Object and must cast it itself. Every
 * field is dereferenced in equals and hashCode, so all seven callbacks must be non-null.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ReverbHomeActions {
  public final Function1 selectBuffer;
  public final Function1 activateBuffer;
  public final Function1 openBufferSettings;
  public final Function1 exportFull;
  public final Function1 exportCustom;
  public final Function1 clearBuffer;
  public final Function0 openLibrary;

  public ReverbHomeActions(
      Function1 selectBuffer,
      Function1 activateBuffer,
      Function1 openBufferSettings,
      Function1 exportFull,
      Function1 exportCustom,
      Function1 clearBuffer,
      Function0 openLibrary
  ) {
    this.selectBuffer = selectBuffer;
    this.activateBuffer = activateBuffer;
    this.openBufferSettings = openBufferSettings;
    this.exportFull = exportFull;
    this.exportCustom = exportCustom;
    this.clearBuffer = clearBuffer;
    this.openLibrary = openLibrary;
  }

  /**
   * Two bundles are equal only when each pair of callbacks is equal under the callbacks' own
   * equals, compared in field order.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ReverbHomeActions)) return false;
    
    ReverbHomeActions that = (ReverbHomeActions) o;
    
    if (!this.selectBuffer.equals(that.selectBuffer)) return false;
    if (!this.activateBuffer.equals(that.activateBuffer)) return false;
    if (!this.openBufferSettings.equals(that.openBufferSettings)) return false;
    if (!this.exportFull.equals(that.exportFull)) return false;
    if (!this.exportCustom.equals(that.exportCustom)) return false;
    if (!this.clearBuffer.equals(that.clearBuffer)) return false;
    return this.openLibrary.equals(that.openLibrary);
  }

  /**
   * Folds each callback's hash with multiplier 31 in the same field order as equals, so equal
   * bundles hash alike.
   */
  @Override
  public final int hashCode() {
    int hash = 0;  
    hash = 31 * hash + this.selectBuffer.hashCode();
    hash = 31 * hash + this.activateBuffer.hashCode();
    hash = 31 * hash + this.openBufferSettings.hashCode();
    hash = 31 * hash + this.exportFull.hashCode();
    hash = 31 * hash + this.exportCustom.hashCode();
    hash = 31 * hash + this.clearBuffer.hashCode();
    hash = 31 * hash + this.openLibrary.hashCode();    
    return hash;
  }

  /**
   * Each callback appears through its own toString, so the output depends on how the callback
   * objects describe themselves.
   */
  @Override
  public final String toString() {
    return "ReverbHomeActions(selectBuffer=" + this.selectBuffer + ", activateBuffer=" + this.activateBuffer + ", openBufferSettings=" + this.openBufferSettings + ", exportFull=" + this.exportFull + ", exportCustom=" + this.exportCustom + ", clearBuffer=" + this.clearBuffer + ", openLibrary=" + this.openLibrary + ")";
  }
}
