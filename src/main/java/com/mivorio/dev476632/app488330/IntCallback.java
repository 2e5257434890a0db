/*
 * Callback interface that delivers a single int result to its implementer.
 */
package com.mivorio.dev476632.app488330;

public interface IntCallback {
    void onResult(int result);
}
