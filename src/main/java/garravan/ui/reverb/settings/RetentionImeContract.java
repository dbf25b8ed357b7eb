/*
 * Immutable pair of IME integers, inputType and imeOptions, with value equality over both.
 */
package garravan.ui.reverb.settings;

public final class RetentionImeContract {

    public final int inputType;

    public final int imeOptions;

    public RetentionImeContract(
        final int inputType,
        final int imeOptions
    ) {
        this.inputType = inputType;
        this.imeOptions = imeOptions;
    }

    @Override
    public boolean equals(
        final Object o
    ) {
        if (this == o) return true;
        if (!(o instanceof RetentionImeContract)) return false;
        final RetentionImeContract contract = (RetentionImeContract) o;
        if (this.inputType != contract.inputType) return false;
        return this.imeOptions == contract.imeOptions;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so inputType 2 with imeOptions 6 hashes to 2
        // * 31 + 6 = 68.
        int result = Integer.hashCode(this.inputType);
        return 31 * result + Integer.hashCode(this.imeOptions);
    }

    @Override
    public String toString() {
        // Prints like RetentionImeContract(inputType=2, imeOptions=6); 64 is only an initial
        // capacity.
        final StringBuilder sb = new StringBuilder(64);
        sb.append("RetentionImeContract");
        sb.append('(');
        sb.append("inputType");
        sb.append('=').append(this.inputType).append(", ");
        sb.append("imeOptions");
        sb.append('=').append(this.imeOptions);
        sb.append(')');
        return sb.toString();
    }
}
