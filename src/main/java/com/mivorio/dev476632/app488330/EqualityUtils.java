package com.mivorio.dev476632.app488330;

public final class EqualityUtils {
    /**
     * @return true when both are null or a equals b
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
