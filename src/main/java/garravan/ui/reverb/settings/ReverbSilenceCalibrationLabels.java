/*
 * An immutable bundle of the texts and callbacks for silence calibration, with value-style
 * equality, hashing and string form. Strings are compared by content, while the three callbacks
 * are compared by identity.
 */
package garravan.ui.reverb.settings;

import android.content.Context;

import app.garravan.reverb.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReverbSilenceCalibrationLabels {
   public final String title;
   public final String calibrate;
   public final String instructions;
   public final String releaseToFinish;
   public final String cancel;
   public final String sampling;
   public final String fitDescription;
   public final Function1<? super Context, Unit> fitReset;
   /**
    * Builds the fit value's text from a level in dB; describeFit builds one from a single integer.
    */
   public final Function1<? super Float, String> formatFit;
   public final Function1<? super Integer, String> describeFit;

   public ReverbSilenceCalibrationLabels(String title, String calibrate, String instructions, String releaseToFinish, String cancel, String sampling, String fitDescription, Function1<? super Context, Unit> fitReset, Function1<? super Float, String> formatFit, Function1<? super Integer, String> describeFit) {
      super();
      this.title = title;
      this.calibrate = calibrate;
      this.instructions = instructions;
      this.releaseToFinish = releaseToFinish;
      this.cancel = cancel;
      this.sampling = sampling;
      this.fitDescription = fitDescription;
      this.fitReset = fitReset;
      this.formatFit = formatFit;
      this.describeFit = describeFit;
   }

   /**
    * Strings are compared with equals, so they must not be null; callbacks are compared by
    * reference, so two separately created lambdas with the same behaviour make the objects
    * unequal.
    */
   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof ReverbSilenceCalibrationLabels)) {
         return false;
      } else {
         ReverbSilenceCalibrationLabels labels = (ReverbSilenceCalibrationLabels)o;
         if (!this.title.equals(labels.title)) {
            return false;
         } else if (!this.calibrate.equals(labels.calibrate)) {
            return false;
         } else if (!this.instructions.equals(labels.instructions)) {
            return false;
         } else if (!this.releaseToFinish.equals(labels.releaseToFinish)) {
            return false;
         } else if (!this.cancel.equals(labels.cancel)) {
            return false;
         } else if (!this.sampling.equals(labels.sampling)) {
            return false;
         } else if (!this.fitDescription.equals(labels.fitDescription)) {
            return false;
         } else if (this.fitReset != labels.fitReset) {
            return false;
         } else if (this.formatFit != labels.formatFit) {
            return false;
         } else {
            return this.describeFit == labels.describeFit;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Every string field is dereferenced, so a null field throws here as well.
      int titleHash = this.title.hashCode();
      int calibrateHash = this.calibrate.hashCode();
      int instructionsHash = this.instructions.hashCode();
      int releaseToFinishHash = this.releaseToFinish.hashCode();
      int cancelHash = this.cancel.hashCode();
      int samplingHash = this.sampling.hashCode();
      int fitDescriptionHash = this.fitDescription.hashCode();
      // R.id.silence_fit_reset is the same constant for every instance, so it shifts all hashes
      // equally and leaves hashCode consistent with equals.
      int fitResetActionId = R.id.silence_fit_reset;
      // A 31-multiplier chain in the order title, calibrate, instructions, releaseToFinish,
      // cancel, sampling, fitDescription, the id, fitReset, formatFit, describeFit; equal
      // instances hold the same callback objects, so they hash alike.
      return this.describeFit.hashCode() + (this.formatFit.hashCode() + (this.fitReset.hashCode() + (fitResetActionId + (fitDescriptionHash + (samplingHash + (cancelHash + (releaseToFinishHash + (instructionsHash + (calibrateHash + titleHash * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31;
   }

   @Override
   public final String toString() {
      // Also prints the fixed fitResetActionId, and shows each callback through its own toString.
      return "ReverbSilenceCalibrationLabels(title=" + this.title + ", calibrate=" + this.calibrate + ", instructions=" + this.instructions + ", releaseToFinish=" + this.releaseToFinish + ", cancel=" + this.cancel + ", sampling=" + this.sampling + ", fitDescription=" + this.fitDescription + ", fitResetActionId=" + R.id.silence_fit_reset + ", fitReset=" + this.fitReset + ", formatFit=" + this.formatFit + ", describeFit=" + this.describeFit + ")";
   }
}
