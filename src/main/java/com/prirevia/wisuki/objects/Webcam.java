/*
 * Describes one webcam feed: id, title, position, distance, source and embed URLs, frame size, raw
 * source type and reload interval. Spot's JSON parsing fills it through chained setters that
 * return this, while a smaller JSON constructor sets only title, id and position. getType turns
 * the raw type string and reload interval into one of five int codes, which getStringType groups
 * into three labels. Equality uses the id alone, and the Parcel methods carry every field.
 */
package com.prirevia.wisuki.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Webcam implements Parcelable {
	/**
	 * Display codes returned by getType; the last one covers any type string not recognized.
	 */
	public static final int TYPE_CGI = 0;
	public static final int TYPE_IMAGE_STREAMING = 1;
	public static final int TYPE_IMAGE_AUTO_REFRESH = 2;
	public static final int TYPE_IFRAME = 3;
	public static final int TYPE_STATIC = 4; //other
	private static final String TAG_WEBCAM_ID = "id";
	private static final String TAG_WEBCAM_LAT = "lat";
	private static final String TAG_WEBCAM_LON = "lon";
	private static final String TAG_WEBCAM_TITLE = "title";

    private int id;
    private String title;
    private double lat;
    private double lon;
    private double distance;
    private String sourceEmbedURL;
    private int height;
    private int width;
    private String type;
    private String sourceURL;
    private int reloadTime;

    /**
     * Maps the raw type: cgi gives 0 and iframe gives 3. For image, the result depends on
     * reloadTime, so 5 or less gives 1 and 30 gives 2; anything else gives 4. type must be
     * non-null, otherwise the first equals call throws NullPointerException.
     */
    public int getType() {
        if(type.equals("cgi"))
            return TYPE_CGI;
        if(type.equals("image")) {
            if(reloadTime<=5) {
                return TYPE_IMAGE_STREAMING;
            }
            return TYPE_IMAGE_AUTO_REFRESH;
        }
        if(type.equals("iframe"))
            return TYPE_IFRAME;
        return TYPE_STATIC;
    }

    /**
     * Groups the codes: CGI and iframe read Streaming, both image codes read Frame streaming, and
     * every other code reads Static.
     */
    public String getStringType() {
    	switch(getType()) {
    		case TYPE_CGI:
    		case TYPE_IFRAME:
    			return "Streaming";
    		case TYPE_IMAGE_STREAMING:
    		case TYPE_IMAGE_AUTO_REFRESH:
                return "Frame streaming";
    		default:
    			return"Static";
    	}
    }
    
    /**
     * Compares by reference, which holds because getStringType returns the same interned literal
     * "Static".
     */
    public boolean isStaticWebcam() {
    	return (getStringType() == "Static");
    }

    public Webcam setType(String type) {
        this.type = type;
        return this;
    }

    public Webcam(){
    }

	public String getSourceEmbedURL() {
		return sourceEmbedURL;
	}

	/**
	 * A width of 0 counts as unset and reads as 640; getHeight does the same with 480.
	 */
	public int getWidth() {
		if(width==0)
			return 640;
		else
			return width;
	}

    public LatLng getCoordinate() {
        return new LatLng(this.lat, this.lon);
    }

	public Webcam setWidth(int width) {
        this.width = width;
        return this;
	}

	public int getHeight() {
		if(height==0)
			return 480;
		else
			return height;
	}

	public Webcam setHeight(int height) {
        this.height = height;
        return this;
	}

	public Webcam setSourceEmbedURL (String url) {
        this.sourceEmbedURL = url;
        return this;
	}
	
	public String getSourceURL() {
		return sourceURL;
	}
	
	public Webcam setSourceURL(String url) {
        this.sourceURL = url;
        return this;
	}
	
	public double getLat() {
		return lat;
	}

	public Webcam setLat(double mLat) {
        this.lat = mLat;
        return this;
	}

	public double getLon() {
		return lon;
	}

	public Webcam setLon(double mLon) {
        this.lon = mLon;
        return this;
	}

	public String getTitle() {
		return title;
	}

	public Webcam setTitle(String title) {
        this.title = title;
        return this;
	}

	public double getDistance() {
		return distance;
	}

	public Webcam setDistance(double distance) {
        this.distance = distance;
        return this;
	}

	public int getId() {
		return id;
	}

	public Webcam setId(int id) {
        this.id = id;
        return this;
	}

    public int getReloadTime() {
        return reloadTime;
    }

    public Webcam setReloadTime(int reloadTime) {
        this.reloadTime = reloadTime;
        return this;
    }

    /**
     * Sets only title, id, latitude and longitude; type stays null, so getType, getStringType and
     * isStaticWebcam throw until setType is called.
     */
    public Webcam(JSONObject webcamJSON) throws JSONException {
        this.setTitle(webcamJSON.getString(TAG_WEBCAM_TITLE))
                .setId(webcamJSON.getInt(TAG_WEBCAM_ID))
                .setLat(webcamJSON.getDouble(TAG_WEBCAM_LAT))
                .setLon(webcamJSON.getDouble(TAG_WEBCAM_LON));
    }

    /**
     * Identity is the id alone, so two entries with the same id are equal whatever their URLs.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals (Object other) {
        if (other==null)
            return false;

        if (!(other instanceof Webcam))
            return false;

        return ((Webcam)other).id == this.id;
    }

    public static final Parcelable.Creator<Webcam> CREATOR = new Parcelable.Creator<Webcam>() {
        public Webcam createFromParcel(Parcel in) {
            return new Webcam(in);
        }

        public Webcam[] newArray(int size) {
            return new Webcam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private Parcel constructor, field by
     * field and type by type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(distance);
        dest.writeInt(reloadTime);
        dest.writeString(sourceURL);
        dest.writeString(sourceEmbedURL);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(type);
    }

    /**
     * Reads every field in writeToParcel's order; width and height are stored raw, so 0 still
     * falls back to the defaults in the getters.
     */
    private Webcam(Parcel in) {
        this();
        this.id             = in.readInt();
        this.title          = in.readString();
        this.lat            = in.readDouble();
        this.lon            = in.readDouble();
        this.distance       = in.readDouble();
        this.reloadTime     = in.readInt();
        this.sourceURL      = in.readString();
        this.sourceEmbedURL = in.readString();
        this.height         = in.readInt();
        this.width          = in.readInt();
        this.type           = in.readString();
    }
}
