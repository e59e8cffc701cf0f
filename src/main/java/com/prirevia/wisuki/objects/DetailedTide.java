/*
 * Wraps a series of tide heights taken from a JSON array and answers min, max, rounded values and
 * rising or falling trend by index.
 */
package com.prirevia.wisuki.objects;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailedTide {
	
	public static final int EBBING = 0;
	public static final int FLOODING = 1;
	
	private double [] values;
	private Double min = null;
	private Double max = null;
	
	/**
	 * Skips the element at index 0 and reads position 1 of each inner array, so n elements give
	 * n-1 values; any JSONException returns null instead.
	 */
	public static double[] getTide(JSONArray array){
		double[] tideValues = new double[array.length() - 1];
		for(int i=1; i < array.length(); i++) {
			try {
				tideValues[i-1] = Double.valueOf(
						((JSONArray) array.get(i)).getDouble(1)
						);
			} catch (JSONException e) {
				return null;
			}
		}
		return tideValues;
	}
	
	public DetailedTide(JSONArray array) {
		this(DetailedTide.getTide(array));
	}
	
	public DetailedTide(double[] tide) {
		this.values = tide;
	}
	
	public double[] getData() {
		return this.values;
	}
	
	/**
	 * getMin and getMax share one pass that fills both cached fields, so whichever is called first
	 * also serves the other; later changes to the array from getData are not seen.
	 */
	public Double getMin() {
		if (min == null) {
			this.min = this.values[0];
			this.max = this.values[0];
			double value;
			for(int i=1; i < this.values.length; i++) {
				value = this.values[i];
				this.min = Math.min(this.min.doubleValue(), value);
				this.max = Math.max(this.max.doubleValue(), value);
			}
		}
		return this.min;
	}
	
	public double getValueAt(int i) {
		// Rounds to two decimals, e.g. 1.236 gives 1.24.
		return Math.round(this.values[i] * 100.0) / 100.0;
	}
	
	public int getTideTrend(int i) {
		// Index 0 is compared as index 1, since it has no predecessor; a drop from the previous
		// value gives EBBING, and an equal or higher value gives FLOODING.
		if (i==0) {
			i=1;
		}
		
		if (this.values[i-1] > this.values[i]) {
			return DetailedTide.EBBING;
		}
		else {
			return DetailedTide.FLOODING;
		}
	}
	
	public Double getMax() {
		if (max == null) {
			this.min = this.values[0];
			this.max = this.values[0];
			double value;
			for(int i=1; i < this.values.length; i++) {
				value = this.values[i];
				this.min = Math.min(this.min.doubleValue(), value);
				this.max = Math.max(this.max.doubleValue(), value);
			}
		}
		return this.max;
	}
	

}
