/*
 * Abstraction for a cloud record: keyed values set with put, read with get, and saved
 * asynchronously.
 */
package com.prirevia.wisuki.community.cloud;

import bolts.Task;

public interface CloudObject {

    void put (String key, Object value);
    Object get(String key);
    Task<Void> saveInBackground();

}
