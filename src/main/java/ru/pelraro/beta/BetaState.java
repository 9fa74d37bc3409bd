/*
 * Immutable value that pairs a build number with an expiry value, with equality, hashing and a
 * string form that all cover both fields.
 */
package ru.pelraro.beta;

public final class BetaState {

    private final int buildNumber;
    private final long expiredDate;

    public BetaState(int buildNumber, long expiredDate) {
        this.buildNumber = buildNumber;
        this.expiredDate = expiredDate;
    }

    public final int getBuildNumber() {
        return buildNumber;
    }

    public final long getExpiredDate() {
        return expiredDate;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o instanceof BetaState) {
            BetaState other = (BetaState)o;
            if(this.buildNumber == other.buildNumber) {
                if(this.expiredDate == other.expiredDate) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This is the usual 31-multiplier scheme, with the long folded to an int by XOR of its
        // high and low 32 bits. For buildNumber 2 and expiredDate 5 it gives 2*31 + 5 = 67.
        int result = 0 * 31 + this.buildNumber;
        return result * 31 + (int) (this.expiredDate ^ this.expiredDate >>> 32);
    }

    @Override
    public String toString() {
        return "BetaState(buildNumber=" + this.buildNumber + ", expiredDate=" + this.expiredDate + ")";
    }
}
