/*
 * Generic callback that hands over a typed result, or one of four error categories on failure.
 */
package com.prirevia.wisuki.interfaces;

public interface CommunityRequestDone<T> {
    void onSuccess(T result);
    void onError(ErrorCode error);

    enum ErrorCode{
        PARSER_ERROR,
        NETWORK_ERROR,
        ARGUMENTS_ERROR,
        UNKNOWN_ERROR
    }
}
