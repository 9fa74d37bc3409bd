/*
 * Immutable value of three ints whose equality and hash compare all three in order, so it can
 * serve as a map key or a set element.
 */
package ru.pelraro;

/**
 * Three ordered int values, e.g. the poor/moderate/good bandwidth thresholds.
 */
public class IntTriple {

    private final int mFirst;
    private final int mSecond;
    private final int mThird;

    public IntTriple(int first, int second, int third) {
        mFirst = first;
        mSecond = second;
        mThird = third;
    }

    public int getFirst() {
        return mFirst;
    }

    public int getSecond() {
        return mSecond;
    }

    public int getThird() {
        return mThird;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an IntTriple.
        if (o == null || getClass() != o.getClass()) return false;
        IntTriple that = (IntTriple) o;
        return mFirst == that.mFirst && mSecond == that.mSecond && mThird == that.mThird;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2, 3) gives 31 * (31 + 2) + 3 = 1026.
        return 31 * (31 * mFirst + mSecond) + mThird;
    }

    @Override
    public String toString() {
        return "IntTriple{" + mFirst + ", " + mSecond + ", " + mThird + '}';
    }
}
