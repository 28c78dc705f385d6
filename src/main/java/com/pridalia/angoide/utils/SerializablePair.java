package com.pridalia.angoide.utils;

import android.util.Pair;

import java.io.Serializable;

/**
 * Both elements must be Serializable so the pair can be serialized as a whole.
 */
public class SerializablePair<A extends Serializable, B extends Serializable>
        extends Pair<A, B>
        implements Serializable {
    /**
     * Constructor for a Pair.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */
    public SerializablePair(A first, B second) {
        super(first, second);
    }

    /**
     * Pair itself isn't Serializable, so its elements travel in a Serialized form.
     */
    private Object writeReplace() {
        return new Serialized<>(first, second);
    }

    private static class Serialized<A extends Serializable, B extends Serializable> implements Serializable {
        private final A first;
        private final B second;

        Serialized(A first, B second) {
            this.first = first;
            this.second = second;
        }

        private Object readResolve() {
            return new SerializablePair<>(first, second);
        }
    }
}
