package com.mivorio.dev476632.app488330;

/**
 * How an episode screen plays a remote episode: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
