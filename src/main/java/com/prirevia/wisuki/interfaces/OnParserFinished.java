package com.prirevia.wisuki.interfaces;

/**
 * General interface for different components to indicate that a concrete parser has finished the parsing of the JSON.
 */
public interface OnParserFinished {

    /**
     * No payload on either path; results must be read from the parser itself.
     */
    void onSuccess();
    void onFailure();

}
