/*
 * Parses a tide calendar: a calendar object whose entries each hold a days object keyed by date,
 * plus a buoy object. Each day becomes a Tide stamped with its key's date at midnight UTC. All
 * days are flattened into one list sorted by date, and the buoy's name and distance are kept
 * alongside.
 */
package com.prirevia.wisuki.objects;

import com.prirevia.wisuki.adapter_items.Tide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class TideCalendar {
	
	private ArrayList<Tide> days;
	private Buoy buoy;

    public TideCalendar(JSONObject jsonObject) throws JSONException {
        days = new ArrayList<>();
        JSONObject calendar = jsonObject.getJSONObject("calendar");
        // Outer keys only group the days; JSON key order is not relied on, since the sort below
        // orders the flattened list.
        Iterator<?> keys = calendar.keys();
        while( keys.hasNext() ) {
            String key = (String) keys.next();
            JSONObject dayData = calendar.getJSONObject(key);
            JSONObject dateDays = dayData.getJSONObject("days");
            Iterator<?> dateKeys = dateDays.keys();
            while( dateKeys.hasNext() ){
                String dateKey = (String) dateKeys.next();
                Tide item = new Tide(dateDays.getJSONObject(dateKey));
                item.setDateTime(DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC).parseDateTime(dateKey));
                days.add(item);
            }
        }
        Collections.sort(days, new Tide.SortByDate());
        // The buoy is required; a missing buoy throws JSONException and discards the days already
        // parsed.
        setBuoy(jsonObject.getJSONObject("buoy"));
    }

    public ArrayList<Tide> getDays() {
        return days;
    }

    public void setDays(ArrayList<Tide> days) {
        this.days = days;
    }

    public Buoy getBuoy() {
        return buoy;
    }

    public void setBuoy(JSONObject buoy) throws JSONException {
        this.buoy = new Buoy(buoy);
    }
    
    /**
     * Declared as an inner, non-static class, so each Buoy holds a reference to the calendar that
     * created it.
     */
    public class Buoy {
    	
    	private String name;
    	private double distance;
    	
    	public Buoy (JSONObject jsonObject) throws JSONException {
            name = jsonObject.getString("name");
            distance = jsonObject.getDouble("distance");
    	}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}    	
    }
}
