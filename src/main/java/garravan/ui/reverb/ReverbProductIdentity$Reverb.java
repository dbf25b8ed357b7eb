/*
 * Identity value: every instance equals every other and hashCode is a fixed constant, so equal
 * instances hash alike. toString gives the plain name Reverb.
 */
package garravan.ui.reverb;

public final class ReverbProductIdentity$Reverb {
    public static final ReverbProductIdentity$Reverb INSTANCE = new ReverbProductIdentity$Reverb();

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof ReverbProductIdentity$Reverb)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return 581676610;
    }

    @Override
    public final String toString() {
        return "Reverb";
    }
}
