/*
 * Callback that receives an untyped result, or the CacheManager.CacheRequest involved when it
 * fails.
 */
package com.prirevia.wisuki.interfaces;

import com.prirevia.wisuki.util.CacheManager;

public interface OnTaskDoneListener {
    void onTaskDone(Object result);
    void onFailure(CacheManager.CacheRequest request);
}
