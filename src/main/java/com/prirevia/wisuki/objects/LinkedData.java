/*
 * Holds a tide station and a list of webcams. The list starts empty and is changed in place by
 * addWebcam and removeWebcams, so a list returned by getWebcams sees both.
 */
package com.prirevia.wisuki.objects;

import java.util.ArrayList;

public class LinkedData {

	private TideStation tideStation;
	private ArrayList<Webcam> webcams;

	public LinkedData (){
		webcams = new ArrayList<>();
	}

	public void setTideStation (TideStation tideStation){
		this.tideStation = tideStation;
	}

	public TideStation getTideStation (){
		return tideStation;
	}

	public void addWebcam(Webcam webcam){
		webcams.add(webcam);
	}

	public ArrayList<Webcam> getWebcams(){
		return webcams;
	}
	public void removeWebcams(){
		webcams.clear();
	}
}
