/*
 * Abstract callback class; a subclass supplies OnFinish, which takes no arguments.
 */
package com.prirevia.wisuki.interfaces;

public abstract class OnDetailedFragmentFinished {
    public abstract void OnFinish();
}
