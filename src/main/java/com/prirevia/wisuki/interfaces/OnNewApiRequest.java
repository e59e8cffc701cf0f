/*
 * Callback with success and failure notifications that carry no data.
 */
package com.prirevia.wisuki.interfaces;

public interface OnNewApiRequest {
    void onSuccess();
    void onFailure();
}
