package com.mivorio.dev476632.app488330;

import java.util.Arrays;

public final class HashUtils {
    /**
     * Folds value into the running hash seed.
     */
    public static int hash(int seed, int value) {
        return 31 * seed + value;
    }

    /**
     * Folds the elements of array (null hashes as 0) into the running hash seed.
     */
    public static int hash(int seed, Object[] array) {
        return hash(seed, Arrays.hashCode(array));
    }
}
