/*
 * A value type with no fields whose equality, hash and text come only from eight R.string
 * constants, so every ReverbRangeLabels instance equals every other and all share one hash code.
 */
package garravan.ui.reverb;

import app.garravan.reverb.R;

public final class ReverbRangeLabels {
   @Override
   public final boolean equals(Object o) {
      boolean same;
      if (this == o) {
         same = true;
      } else {
         // Any instance of this class matches, since there is no per-instance state to compare.
         same = o instanceof ReverbRangeLabels;
      }

      return same;
   }

   @Override
   public final int hashCode() {
      // The hash folds the eight constants with the 31 multiplier, so it is the same for every
      // instance and stays consistent with equals.
      return ((((((Integer.hashCode(R.string.close) * 31 + Integer.hashCode(R.string.buffer_one_shot)) * 31 + Integer.hashCode(R.string.buffer_loop)) * 31 + Integer.hashCode(R.string.preparing_audio_selection)) * 31 + Integer.hashCode(R.string.export)) * 31 + Integer.hashCode(R.string.range_export_duration)) * 31 + Integer.hashCode(R.string.player_play)) * 31 + Integer.hashCode(R.string.player_pause);
   }

   @Override
   public final String toString() {
      // This prints the raw int values of the constants under the labels close, oneShot, looping
      // and so on, not any text.
      StringBuilder builder = new StringBuilder("ReverbRangeLabels(close=");
      builder.append(R.string.close);
      builder.append(", oneShot=");
      builder.append(R.string.buffer_one_shot);
      builder.append(", looping=");
      builder.append(R.string.buffer_loop);
      builder.append(", preparing=");
      builder.append(R.string.preparing_audio_selection);
      builder.append(", export=");
      builder.append(R.string.export);
      builder.append(", duration=");
      builder.append(R.string.range_export_duration);
      builder.append(", play=");
      builder.append(R.string.player_play);
      builder.append(", pause=");
      builder.append(R.string.player_pause);
      builder.append(')');
      return builder.toString();
   }
}
