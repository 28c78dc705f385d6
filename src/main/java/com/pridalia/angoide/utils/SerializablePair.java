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
}
