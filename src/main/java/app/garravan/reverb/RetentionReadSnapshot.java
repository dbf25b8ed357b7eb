/*
 * Pairs preference values with a recovery read, with value equality over both. equals and hashCode
 * call methods on both fields, so neither may be null.
 */
package app.garravan.reverb;

public final class RetentionReadSnapshot {
    public final RetentionPreferenceValues values;
    public final RetentionRecoveryRead recoveryRead;

    public RetentionReadSnapshot(
            RetentionPreferenceValues values,
            RetentionRecoveryRead recoveryRead
    ) {
        this.values = values;
        this.recoveryRead = recoveryRead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RetentionReadSnapshot)) return false;
        RetentionReadSnapshot other = (RetentionReadSnapshot) o;
        return values.equals(other.values) && recoveryRead.equals(other.recoveryRead);
    }

    @Override
    public int hashCode() {
        return values.hashCode() * 31 + recoveryRead.hashCode();
    }

    /**
     * The fallback flag is true only for a MISSING recovery read; VALID and INVALID both pass
     * false along with the recovery configuration.
     */
    public RetentionConfiguration primaryWithRecoveryFallback() {
        return PcmNormalizer.retentionConfigurationFromPreferences(
                values,
                recoveryRead.configuration,
                recoveryRead.state == RetentionRecoveryReadState.MISSING
        );
    }

    @Override
    public String toString() {
        return "RetentionReadSnapshot(values=" + values + ", recoveryRead=" + recoveryRead + ")";
    }
}
