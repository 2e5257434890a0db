package com.mivorio.dev476632.app488330;

/**
 * Base type of the app's handlers.
 */
public interface BaseHandler {
}
