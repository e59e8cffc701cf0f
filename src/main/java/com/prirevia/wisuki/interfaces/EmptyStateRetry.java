package com.prirevia.wisuki.interfaces;

public interface EmptyStateRetry {
    /**
     * Ids passed to retry(int) so that one handler can tell the two empty-state actions apart.
     */
    int RETRY = 0;
    int EXPLORE = 1;

    /**
     * Handles the user's action on an empty state.
     * @param id either RETRY or EXPLORE
     */
    void retry(int id);
}
