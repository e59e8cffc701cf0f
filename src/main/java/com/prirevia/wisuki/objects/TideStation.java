package com.prirevia.wisuki.objects;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto que representa una estacion de Tide.
 */
public class TideStation {
	/**
	 * Holds the station's "id" as text.
	 */
	private String wskId;
	private String name = null;
	private LatLng coordinate = null;


    private static final String TAG_NAME = "name";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LON = "lon";
    private static final String TAG_WSK_ID = "id";
		
	/**
	 * Constructor.
	 */
	public TideStation(){
	}
	
	/**
	 * name, id, lat and lon are all required. id is read with getString, so a numeric id is kept
	 * as its decimal text.
	 */
	public TideStation(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString(TAG_NAME);
        wskId = jsonObject.getString(TAG_WSK_ID);
        coordinate = new LatLng(jsonObject.getDouble(TAG_LAT),jsonObject.getDouble(TAG_LON));
	}
	
	/**
	 * Constructor.
	 * @param name Nombre de la estacion tide 
	 * @param id ID de la estación tide
	 * @param coordinate Coordenadas del lugar donde se encuentran la estación tide
	 */
	public TideStation(String name, String id, LatLng coordinate){
		this.name = name;
		this.wskId = id;
		this.coordinate = coordinate;
	}
	/**
	 * Devuelve las coordenadas de la estación tide
	 */
	public LatLng getCoordinate() {
		return coordinate;
	}
	/**
	 * Devuelve el nombre de la estación tide
	 */
	public String getName() {
		return name;
	}
	/**
	 * Devuelve el ID de la estación tide
	 */
	public String getId(){
		return this.wskId;
	}
}
