/*
 * Reusable buffer of kernel weights for one resampling position, rebuilt only when the width,
 * cutoff or phase changes; the caller sets inUse around reading it.
 */
package app.garravan.reverb;

public final class PcmRateConverter$KernelWorkspace {
      public int count;
      public boolean inUse;
      public final PcmStereoFrame stereoFrame = new PcmStereoFrame();
      public double[] weights = new double[0];
      public double weightSum = 1.0;
      public double previousCutoff = Double.NaN;
      public double previousFraction = Double.NaN;

      public final void prepare(double cutoff, double phase, int radius) {
         int width = radius * 2 + 1;
         // previousCutoff and previousFraction start as NaN, which never compares equal, so the
         // first call always builds the weights.
         if (this.count == width && cutoff == this.previousCutoff && phase == this.previousFraction) {
            return;
         }

         // The array only grows; count, not weights.length, marks how many entries are in use.
         if (this.weights.length < width) {
            this.weights = new double[width];
         }

         this.count = width;
         this.weightSum = 0.0;

         for (int offset = 0; offset < width; offset++) {
            // Example: radius 1, phase 0.25 and cutoff 1 give x of −1.25, −0.25 and 0.75 for
            // offsets 0, 1 and 2.
            double x = (offset - radius - phase) * cutoff;
            double scaled = Math.abs(x) * 1024.0;
            double weight;
            // The table covers scaled values up to 32768, so this bound keeps index + 1 inside its
            // 32769 entries; weights beyond it are zero.
            if (scaled >= 32768.0) {
               weight = 0.0;
            } else {
               int index = (int) scaled;
               // Linearly interpolates between adjacent table entries using the fractional part of
               // scaled.
               weight = PcmRateConverter.table.getValue()[index]
                     + (PcmRateConverter.table.getValue()[index + 1]
                        - PcmRateConverter.table.getValue()[index]) * (scaled - index);
            }

            this.weights[offset] = weight;
            this.weightSum = this.weightSum + weight;
         }

         this.previousCutoff = cutoff;
         this.previousFraction = phase;
      }
   }
