/*
 * A user-made spot stored with Realm and keyed by spot_id. It is built either from a map marker's
 * position or from a server JSON object. It leaves either as a private Spot through toSpot or as
 * Gson JSON through toJson, for one object or for a whole list as an array string. The JSON reader
 * takes the wave and tide flags as integers, where 1 means true, and reads the order from
 * "spot_order". toJson writes the flags as JSON booleans and the order under "order".
 */
package com.prirevia.wisuki.adapter_items;

import com.prirevia.wisuki.objects.Spot;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomSpot extends RealmObject {

    public CustomSpot(){}

    /**
     * The marker supplies only the position, so spot_id stays at its default 0 until setId is
     * called. Both force flags start false.
     */
    public CustomSpot(Marker marker, String name, int order){
        this.name=name;
        latitude = marker.getPosition().latitude;
        longitude = marker.getPosition().longitude;
        forceNotTides = false;
        forceNotWaves = false;
        this.order = order;
    }

    /**
     * Copies the name, coordinates, id and waves flag onto a new Spot and marks it private. The
     * tides flag and the order are not carried over.
     */
    public Spot toSpot() {
        Spot spot = new Spot();
        spot.setSpotName(name);
        spot.setLat(latitude);
        spot.setLon(longitude);
        spot.setSpotID(spot_id);
        spot.setPrivate(true);
        spot.setForceNotWaves(forceNotWaves);
        return spot;
    }

    /**
     * Each getter throws JSONException when its key is missing or cannot be converted. Any flag
     * value other than 1, including 0 or 2, yields false.
     */
    public CustomSpot(JSONObject spot) throws JSONException {
        spot_id = spot.getInt("spot_id");
        latitude = spot.getDouble("lat");
        longitude = spot.getDouble("lon");
        name = spot.getString("name");
        forceNotWaves = (spot.getInt("force_not_waves") == 1);
        forceNotTides = (spot.getInt("force_not_tide") == 1);
        order = spot.getInt("spot_order");
    }

    /**
     * Realm primary key, so each stored spot needs a distinct id.
     */
    @PrimaryKey private int spot_id;

    /**
     * SerializedName makes Gson map these fields to the "lat" and "lon" keys.
     */
    @SerializedName("lat") private double latitude;
    @SerializedName("lon") private double longitude;

    private int order;
    private String name;
    private boolean forceNotTides;
    private boolean forceNotWaves;
    private boolean editModeOn;

    public void setEditModeOn(boolean editModeOn) {
        this.editModeOn = editModeOn;
    }

    public boolean isEditModeOn() {
        return editModeOn;
    }

    public boolean isForceNotTides() {
        return forceNotTides;
    }

    public void setForceNotTides(boolean forceNotTides) {
        this.forceNotTides = forceNotTides;
    }

    public boolean isForceNotWaves() {
        return forceNotWaves;
    }

    public void setForceNotWaves(boolean forceNotWaves) {
        this.forceNotWaves = forceNotWaves;
    }

    public int getId() {
        return spot_id;
    }

    public void setId(int id) {
        this.spot_id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public JsonObject toJson() {
        JsonObject customSpot = new JsonObject();
        customSpot.addProperty("spot_id", spot_id);
        customSpot.addProperty("lat", latitude);
        customSpot.addProperty("lon", longitude);
        customSpot.addProperty("order", order);
        customSpot.addProperty("name", name);
        customSpot.addProperty("force_not_waves", forceNotWaves);
        customSpot.addProperty("force_not_tide", forceNotTides);
        return customSpot;
    }

    /**
     * Two spots give a string like [{"spot_id":5,...},{"spot_id":9,...}], and an empty list gives
     * "[]".
     */
    public static String toJson(List<CustomSpot> spots) {
        JsonArray customSpots = new JsonArray();
        for(CustomSpot spot : spots){
            customSpots.add(spot.toJson());
        }
        return customSpots.toString();
    }
}
