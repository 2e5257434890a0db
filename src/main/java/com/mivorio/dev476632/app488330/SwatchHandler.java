/*
 * Adds no members to BaseHandler; it only introduces a distinct type.
 */
package com.mivorio.dev476632.app488330;

public interface SwatchHandler extends BaseHandler {
}
