/*
 * An immutable pair of two ints, an input type and IME option flags, with value equality. Two
 * contracts are equal exactly when both ints match. The hash and the string form are built from
 * the same two fields.
 */
package app.garravan.reverb.nativeui;

public final class RetentionImeContract {
    public final int inputType;
    public final int imeOptions;

    public RetentionImeContract(int inputType, int imeOptions) {
        this.inputType = inputType;
        this.imeOptions = imeOptions;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RetentionImeContract)) {
            return false;
        }
        RetentionImeContract retentionImeContract = (RetentionImeContract)other;
        if (inputType != retentionImeContract.inputType) {
            return false;
        }
        return imeOptions == retentionImeContract.imeOptions;
    }

    public int hashCode() {
        // The two fields are combined with the usual multiplier of 31, so equal contracts always
        // hash the same.
        int result = Integer.hashCode(inputType);
        return result * 31 + Integer.hashCode(imeOptions);
    }

    public String toString() {
        return "RetentionImeContract(inputType=" + inputType + ", imeOptions=" + imeOptions + ")";
    }
}
