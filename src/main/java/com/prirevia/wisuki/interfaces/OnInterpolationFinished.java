package com.prirevia.wisuki.interfaces;

import com.prirevia.wisuki.adapter_items.ForecastCondition;

import java.util.ArrayList;

/**
 * Reports the outcome of an interpolation run. onFinish receives the computed conditions, and
 * onError carries no cause.
 */
public interface OnInterpolationFinished {
    /**
     * Method to indicate that the interpolation has successfully finished.
     * @param interpolated is the result of the interpolation computation.
     */
    void onFinish(ArrayList<ForecastCondition> interpolated);

    /**
     * Method to indicate that the interpolation has failed.
     */
    void onError();
}
