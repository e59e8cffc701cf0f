/*
 * Generic callback that hands over a typed result on success, or only signals failure.
 */
package com.prirevia.wisuki.interfaces;

public interface AccessStaticObject<T> {
    void onSuccess(T result);
    void onError();
}
