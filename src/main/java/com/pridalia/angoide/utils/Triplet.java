/*
 * Immutable holder for three values of independent types, created through the static factory, with
 * equality and hashing based on all three components.
 */
package com.pridalia.angoide.utils;

public class Triplet<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    private Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triplet<A, B, C> of(A a, B b, C c) {
        return new Triplet<>(a, b, c);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Triplet triplet = (Triplet) o;

        // Each component is compared null-safely: two nulls match, null against non-null fails,
        // and otherwise the component's own equals decides.
        if (first != null ? !first.equals(triplet.first) : triplet.first != null) return false;
        if (second != null ? !second.equals(triplet.second) : triplet.second != null) return false;
        return !(third != null ? !third.equals(triplet.third) : triplet.third != null);
    }

    @Override
    public int hashCode() {
        // Null components hash as 0 and are folded with multiplier 31, so equal triplets give
        // equal hashes.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Triplet{a=" + first + ", b=" + second + ", c=" + third + "}";
    }
}
