package com.mivorio.dev476632.app488330;

/**
 * Where the playlist manager's work stands; the ERROR broadcast's STATUS extra names one of the
 * ERROR values.
 */
public enum PlaylistStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_EXPANDING, ERROR_SAVING
}
