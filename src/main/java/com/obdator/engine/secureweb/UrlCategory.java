/*
 * Immutable pair of category id and confidence; only this package can create one.
 */
package com.obdator.engine.secureweb;

/**
 * A category of a checked URL with the service's confidence in it (0-100).
 */
public final class UrlCategory {
    public final int id;
    public final int confidence;

    UrlCategory(int id, int confidence) {
        this.id = id;
        this.confidence = confidence;
    }
}
