/*
 * Describes a photo in a post, built from a local file, a user's profile image, a gallery preview
 * or a server JSON entry, and passed between components as a Parcelable. Each source fills the
 * inherited id and a pair of low- and high-resolution URIs. Orientation is derived from the aspect
 * ratio, copied from the preview, or fixed to SQUARE for profile images.
 */
package com.prirevia.wisuki.community.models;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.community.ui.PreviewPostGallery;

import java.io.File;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoMedia extends Media implements Parcelable{
    /**
     * Marked transient, so Java serialization skips these three fields; the Parcel form writes
     * them explicitly.
     */
    private transient PictureOrientation orientation;
    private transient Uri highResUri;
    private transient Uri lowResUri;

    public enum PictureOrientation {
        PORTRAIT,
        LANDSCAPE,
        PictureOrientation,
        SQUARE
    }

    /**
     * Reads only the image bounds, without decoding pixels, to get width over height: a 4000x3000
     * file gives 1.333 and so LANDSCAPE. The date is stored in seconds, and both URIs point at the
     * same local file.
     */
    public PhotoMedia(String id, String path, DateTime date){
        BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
        bitMapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitMapOption);

        this.id = id;
        this.setAspectRatio((float) bitMapOption.outWidth / (float) bitMapOption.outHeight);
        this.setDateTime(date.getMillis()/1000);
        calculateOrientation();
        lowResUri = Uri.parse("file:///"+ path);
        highResUri = Uri.parse("file:///"+ path);
    }

    /**
     * Profile images get a fixed SQUARE orientation and no aspect ratio or date.
     */
    public PhotoMedia(SocialUser user){
        this.id = user.getUserImageId();
        lowResUri = Uri.parse(user.getUserThumbImageId());
        highResUri = Uri.parse(user.getUserImageId());
        this.orientation = PictureOrientation.SQUARE;
    }

    /**
     * A null dateTime stamps the photo with the current time, again in seconds.
     */
    public PhotoMedia(PreviewPostGallery.PreviewImage image, DateTime dateTime) {
        this.id = image.amazonId;
        lowResUri = Uri.parse("file:///"+ image.thumbToUploadPath);
        highResUri = Uri.parse("file:///"+ image.imageToUploadPath);
        orientation = image.orientation;
        aspectRatio = image.aspectRatio;
        if(dateTime != null){
            setDateTime(dateTime.getMillis()/1000);
        }else{
            setDateTime(new DateTime().getMillis()/1000);
        }
    }


    /**
     * Both URIs are built on the media CDN from the filename, the low-resolution one with a
     * _thumbnail suffix.
     */
    public PhotoMedia(JSONObject jo) throws JSONException {
        super();
        id = jo.getString("filename");
        aspectRatio = (float) jo.getDouble("aspect_ratio");
        dateTime = jo.getLong("datetime");
        calculateOrientation();
        lowResUri = Uri.parse("https://media-cdn.example/".concat(id).concat("_thumbnail"));
        highResUri = Uri.parse("https://media-cdn.example/".concat(id));
    }

    public Uri getHighResUri(){
        return highResUri;
    }

    public Uri getLowResUri(){
        return lowResUri;
    }

    /**
     * Below 0.9 is PORTRAIT, 0.9 to 1.1 inclusive is SQUARE and above 1.1 is LANDSCAPE, so 0.75
     * gives PORTRAIT. A NaN ratio matches no branch and leaves orientation unchanged.
     */
    private void calculateOrientation(){
        if (this.aspectRatio < 0.9f) { // PORTRAIT
            this.orientation = PictureOrientation.PORTRAIT;
        }
        if (this.aspectRatio >= 0.9f && this.aspectRatio <= 1.1f) { // SQUARE
            this.orientation = PictureOrientation.SQUARE;
        }
        if (this.aspectRatio > 1.1f) { // LANDSCAPE
            this.orientation = PictureOrientation.LANDSCAPE;
        }
    }

    public PictureOrientation getOrientation(){
        return orientation;
    }

    public void setOrientation(PictureOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Recomputed from id on each call. An existing local path gives a file URI, anything else
     * gives the CDN URI, and an exception yields the no-value URI.
     */
    public Uri getHighResolutionUri(){
        try {
            File file = new File(id);
            if (file.exists()){
                return Uri.parse("file:///"+ id);
            }else{
                return Uri.parse("https://media-cdn.example/".concat(id));
            }
        } catch (Exception e) {
            return Uri.parse("no-value");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; a null orientation is
     * written as -1, and the orientation is stored by ordinal.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeFloat(this.aspectRatio);
        dest.writeLong(this.dateTime);
        dest.writeInt(this.orientation == null ? -1 : this.orientation.ordinal());
        dest.writeParcelable(this.highResUri, flags);
        dest.writeParcelable(this.lowResUri, flags);
    }

    protected PhotoMedia(Parcel in) {
        this.id = in.readString();
        this.aspectRatio = in.readFloat();
        this.dateTime = in.readLong();
        int tmpOrientation = in.readInt();
        this.orientation = tmpOrientation == -1 ? null : PictureOrientation.values()[tmpOrientation];
        this.highResUri = in.readParcelable(Uri.class.getClassLoader());
        this.lowResUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<PhotoMedia> CREATOR = new Parcelable.Creator<PhotoMedia>() {
        @Override
        public PhotoMedia createFromParcel(Parcel source) {
            return new PhotoMedia(source);
        }

        @Override
        public PhotoMedia[] newArray(int size) {
            return new PhotoMedia[size];
        }
    };
}
