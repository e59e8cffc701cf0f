/*
 * Generic callback that hands over a typed result, or the exception behind a failure.
 */
package com.prirevia.wisuki.interfaces;

public interface OnApiRequestDone<T> {
    void onSuccess(T result);
    void onError(final Exception e);
}
