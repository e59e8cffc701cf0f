/*
 * Generic callback that hands over a typed result, or the exception raised on failure.
 */
package com.prirevia.wisuki.interfaces;

public interface OnEncryptionFinished<T> {
    void onSuccess(T result);
    void onError(Exception e);
}
