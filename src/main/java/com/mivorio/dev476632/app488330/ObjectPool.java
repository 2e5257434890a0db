package com.mivorio.dev476632.app488330;

/**
 * Hands out instances and takes them back for reuse. Subclasses create, clear and store them.
 */
public abstract class ObjectPool {
    private Object[] free;
    private int freeCount;

    protected abstract Object createInstance();

    protected abstract void clearInstance(Object obj);

    protected abstract Object[] newArray(int size);

    /**
     * @return a pooled instance, or a new one when the pool is empty
     */
    public Object acquire() {
        if (freeCount == 0) {
            return createInstance();
        }
        Object obj = free[--freeCount];
        free[freeCount] = null;
        return obj;
    }

    /**
     * Clears the instance and keeps it for the next acquire.
     */
    public void release(Object obj) {
        clearInstance(obj);
        if (free == null || freeCount == free.length) {
            Object[] larger = newArray(freeCount * 2 + 4);
            if (free != null) {
                System.arraycopy(free, 0, larger, 0, freeCount);
            }
            free = larger;
        }
        free[freeCount++] = obj;
    }
}
