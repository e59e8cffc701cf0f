/*
 * Describes a spot filter made of a set of wind type codes, a set of wind sides, and a search
 * radius in meters from which a resolution is derived. Full sets (five types, two sides) mean no
 * restriction. isFiltered and the has*Selected checks compare list sizes against those counts.
 * validate refills an empty set with all of its values.
 */
package com.prirevia.wisuki.shared_prefereces;

import java.util.ArrayList;

public class Filter {

    public static final String ON_SHORE = "On";
    public static final String OFF_SHORE = "Off";
    public static final String SIDE_ON = "S-On";
    public static final String SIDE_OFF = "S-Off";
    public static final String SIDE = "Side";
    public static final String LEFT = "l";
    public static final String RIGHT = "r";
    /**
     * Derived from radius in setRadius and never set on its own.
     */
    private int resolution;
    private int radius;

    /**
     * These lists accept duplicates, and the size checks count them.
     */
    private ArrayList<String> type = new ArrayList<>();
    private ArrayList<String> side = new ArrayList<>();

    public Filter(boolean devaultFilter) {
        if (devaultFilter) {
            type.add(ON_SHORE); // On shore
            type.add(OFF_SHORE); // off shore
            type.add(SIDE_ON); // side On
            type.add(SIDE_OFF); // side Off
            type.add(SIDE); // side

            side.add(RIGHT); // right
            side.add(LEFT); // left

            setRadius(100000); // meters
        }
    }

    public int getRadiusInKm() {
        return radius/1000;
    }

    /**
     * Steps up with the radius: 100000 m is not under 100000, so it falls in the under-200000 band
     * and returns 5.
     */
    public int getResolutionPercentage() {
        if (radius < 50000) // meters
            return 1;
        else if (radius < 100000) // meters
            return 3;
        else if (radius < 200000) // meters
            return 5;
        else if (radius < 400000) // meters
            return 7;
        else if (radius < 600000) // meters
            return 10;
        else
            return 15;
    }

    public int getResolution() {
        return resolution;
    }


    public int getResolutionInKm() {
        return resolution/1000;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * The radius must be stored before getResolutionPercentage runs, because that method reads the
     * field. For 100000 m: 100000*5/100 = 5000 m, so getResolutionInKm gives 5.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        this.resolution = radius*getResolutionPercentage()/100;
    }

    public boolean isEmpty() {
        return (type.isEmpty() && side.isEmpty());
    }

    public boolean hasOnShore() {
        return type.contains(ON_SHORE);
    }

    public boolean hasOffShore() {
        return type.contains(OFF_SHORE);
    }

    public boolean hasSideOnShore() {
        return type.contains(SIDE_ON);
    }

    public boolean hasSideOffShore() {
        return type.contains(SIDE_OFF);
    }

    public boolean hasSideShore() {
        return type.contains(SIDE);
    }

    public boolean hasWindFromLeft() {
        return side.contains(LEFT);
    }

    public boolean hasWindFromRight() {
        return side.contains(RIGHT);
    }

    public Filter addType(String type) {
        this.type.add(type);

        return this;
    }

    public Filter addSide(String side) {
        this.side.add(side);

        return this;
    }

    /**
     * True when fewer than both sides are present, which means the sides have been narrowed.
     */
    public boolean hasSideSelected() {
        return side.size() < 2;
    }

    public boolean hasWindSTypeSelected() {
        return type.size() < 5;
    }

    /**
     * Removes only the first matching entry.
     */
    public void removeType(String filter) {
        type.remove(filter);
    }

    public void validate() {

        if (type.isEmpty()) {
            type.add(ON_SHORE); // On shore
            type.add(OFF_SHORE); // off shore
            type.add(SIDE_ON); // side On
            type.add(SIDE_OFF); // side Off
            type.add(SIDE); // side
        }

        if (side.isEmpty()) {
            side.add(RIGHT); // right
            side.add(LEFT); // left
        }

    }

    public boolean isFiltered() {
        return type.size() != 5 || side.size() != 2;
    }
}
