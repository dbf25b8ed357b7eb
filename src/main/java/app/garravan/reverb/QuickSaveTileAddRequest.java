/*
 * Value naming a tile option together with the observation generation it was made under; two
 * requests are equal only when both match.
 */
package app.garravan.reverb;

public final class QuickSaveTileAddRequest {
    public final long observationGeneration;
    public final QuickSaveTileOption option;

    public QuickSaveTileAddRequest(QuickSaveTileOption option, long observationGeneration) {
        this.option = option;
        this.observationGeneration = observationGeneration;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof QuickSaveTileAddRequest) {
            QuickSaveTileAddRequest quickSaveTileAddRequest = (QuickSaveTileAddRequest) other;
            // Generations compare as exact longs, so the same option under a newer generation is a
            // different request.
            if (this.option.equals(quickSaveTileAddRequest.option) && this.observationGeneration == quickSaveTileAddRequest.observationGeneration) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = this.option.hashCode() * 31;
        long generation = this.observationGeneration;
        // Folds the 64-bit generation into an int by XORing its high and low halves, as
        // Long.hashCode does; for example generation 1 and generation 2^32 both contribute 1.
        return hashCode + ((int) (generation ^ (generation >>> 32)));
    }

    public final String toString() {
        return "QuickSaveTileAddRequest(option=" + this.option + ", observationGeneration=" + this.observationGeneration + ")";
    }
}
