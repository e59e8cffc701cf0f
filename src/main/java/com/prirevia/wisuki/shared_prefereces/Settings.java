/*
 * Plain holder for a distance and a resolution as doubles, both zero until set.
 */
package com.prirevia.wisuki.shared_prefereces;

public class Settings {

    private double distance;
    private double resolution;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }
}
