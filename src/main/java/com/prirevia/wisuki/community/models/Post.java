/*
 * Models one community session post: it is built from server JSON or assembled locally, and it
 * holds media, activities, forecast and display-ready text. A post made locally starts as
 * PUBLISHING. publish() uploads it, copies the server's values back, moves to PENDING and polls
 * every two seconds for weather conditions until it becomes PUBLISHED or ERROR, sending a
 * broadcast on each change. mLabels is shared state: wind-type parsing and activity parsing fill
 * it, and prepareTags turns it into tags. prepareToDraw must run after user and spot are set,
 * because it fills what getTitle and getTagsSpannableString return.
 */
package com.prirevia.wisuki.community.models;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.CountryFeed;
import com.prirevia.wisuki.community.fragments.RegionFeed;
import com.prirevia.wisuki.community.fragments.SubRegionFeed;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.ui.PostFeedGallery;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.ClickableStringListener;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.fragments.MenuFragment;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.Forecast;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.TideCalendar;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the post can travel in a Bundle or Intent; its nested objects must also be
 * serializable for that to succeed.
 */
public class Post extends BaseVideo implements Serializable {
    public static final String DEBUG_TAG = "Post";
    private static final String TAG = "Post";

    /**
     * Collects names for the post's images; getS3ImageNames returns the whole list as one JSON
     * array string.
     */
    public void addS3FileName(String fileName) {
        mS3ImageNames.add(fileName);
    }

    private String windType;

    /**
     * Lifecycle flag read by the UI: PUBLISHING for a new local post, PENDING while conditions are
     * awaited, then PUBLISHED or ERROR.
     */
    private PostStatus postStatus;

    private SpannableString mTagsSpannableString;

    /**
     * Null while conditions are awaited; startRequestingWeatherConditions only polls while this is
     * null.
     */
    private Forecast mForecast;

    private PostMedia mPostMedia;

    private ArrayList<String> mS3ImageNames = new ArrayList<String>();

    private ArrayList<SessionActivity> mSessionActivities = new ArrayList<SessionActivity>();

    private int id;

    private DateTime publicationDateTime;

    private DateTime sessionDateTime;

    private String message;

    private ArrayList<String> images = new ArrayList<>();

    /**
     * Tag labels in insertion order: the wind labels from getWindLabels come first, then one
     * activity name per parsed or added activity.
     */
    private ArrayList<String> mLabels = new ArrayList<String>();

    private boolean shareOnPublish;

    private String fbAppLink;

    private int activity;

    private boolean isPublic;

    private boolean isBanned;

    private ArrayList<Comment> comments = new ArrayList<>();

    private int totalComments;

    private int likes;

    private Spot spot;

    private SocialUser user;

    private boolean hasForecast;

    private boolean userLikesIt;

    private int thumb;

    private TideCalendar tideCalendar;

    private int type;

    /**
     * Raw pipe-separated activity id string as received or set, kept apart from the parsed
     * mSessionActivities list.
     */
    private String mActivityIds;

    private SpannableString mPostTitle;

    /**
     * Set by setSessionDateTime and consumed by updateSession, which then refetches conditions for
     * the new date.
     */
    private boolean mSessionDateChanged;

    /**
     * Cached interpolated condition at the session time; cleared when the session date changes so
     * it is recomputed.
     */
    private ForecastCondition sessionCondition;

    /**
     * A locally built post has not reached the server yet, so it starts in PUBLISHING.
     */
    public Post() {
        postStatus = PostStatus.PUBLISHING;
    }
    /**
     * Parses a server post. Required keys (post_id, publication_date, post_msg, spot,
     * session_date, images, public, banned, media, total_comments, likes, user, user_likes_it,
     * thumb, type) throw JSONException when absent. Optional ones fall back to defaults.
     */
    public Post(JSONObject mPost, Context context) throws JSONException {
        id = mPost.getInt("post_id");
        windType = mPost.optString("wind_type");
        // Runs before getActivities, so the wind labels stay ahead of the activity names in
        // mLabels. windType comes from optString and is never null here, so the split is safe; an
        // empty value yields no wind label.
        getWindLabels(context);
        fbAppLink = mPost.optString("fb_app_link");
        if (fbAppLink != null) {
            // A JSON null read through optString arrives as the text "null", so it is turned into
            // a real null. shareLinkOnFacebook also checks for this.
            if (fbAppLink.equals("null")) {
                fbAppLink = null;
            }
        }
        // Timestamps arrive in epoch seconds; multiplying by 1000L gives the milliseconds that
        // DateTime needs, in long arithmetic so nothing overflows.
        publicationDateTime = new DateTime(mPost.getLong("publication_date") * 1000L);

        message = mPost.getString("post_msg");

        spot = new Spot(mPost.getJSONObject("spot"));

        sessionDateTime = new DateTime(mPost.getLong("session_date") * 1000L);
        // The session date is read as a wall-clock time encoded as UTC. Subtracting the spot
        // zone's offset gives the real instant, and withZone shows it in that zone. For example,
        // 10:00 UTC with a +2h offset becomes the instant 08:00 UTC, which displays as 10:00
        // local.
        DateTimeZone tz = DateTimeZone.forID(spot.getTimezoneId());
        sessionDateTime = sessionDateTime.minusMillis(tz.getOffset(sessionDateTime))
                .withZone(DateTimeZone.forID(spot.getTimezoneId()));

        JSONArray images = mPost.getJSONArray("images");
        for (int j = 0; j < images.length(); j++) {
            this.images.add(images.getString(j));
        }
        getActivities(mPost.optString("activity"), context);
        // Three outcomes. Conditions that parse give a valid forecast and PUBLISHED. A conditions
        // object that is present but fails to parse gives an invalid Forecast and still counts as
        // PUBLISHED. No conditions at all leaves the forecast null, sets PENDING and starts
        // polling.
        try {
            mForecast = new Forecast(mPost.getJSONObject("conditions"), spot.getTimezoneId());
            mForecast.setValid(true);
            postStatus = PostStatus.PUBLISHED;
        } catch (Exception e) {
            if (mPost.optJSONObject("conditions") != null) {
                mForecast = new Forecast();
                mForecast.setValid(false);
                postStatus = PostStatus.PUBLISHED;
            } else {
                mForecast = null;
                postStatus = PostStatus.PENDING;
                // Runs before the rest of the fields are parsed, but the request itself is delayed
                // 2000 ms on the main looper.
                startRequestingWeatherConditions(context);
            }
        }

        isPublic = mPost.getBoolean("public");

        isBanned = mPost.getBoolean("banned");

        // Comments are optional; a missing array leaves the list empty, and total_comments is
        // parsed separately.
        JSONArray commetsJSONArray = mPost.optJSONArray("comments");

        if (commetsJSONArray != null) {
            for (int j = 0; j < commetsJSONArray.length(); j++) {
                Comment comment = new Comment(commetsJSONArray.getJSONObject(j), context);
                comments.add(comment);
            }
        }
        mPostMedia = new PostMedia(mPost.getJSONObject("media"));
        totalComments = mPost.getInt("total_comments");
        likes = mPost.getInt("likes");
        // Hands the forecast (possibly null) to the spot; getSpot repeats this on every call so
        // the spot follows later polling results.
        spot.setForecast(mForecast);
        spot.setSessionData(true);
        user = new SocialUser(mPost.getJSONObject("user"));
        // Defaults to true when the key is missing.
        hasForecast = mPost.optBoolean("has_forecast", true);
        userLikesIt = mPost.getBoolean("user_likes_it");
        thumb = mPost.getInt("thumb");
        // The tide calendar is optional. A parse failure is ignored, which leaves tideCalendar
        // null and the spot's calendar untouched.
        JSONObject tc = mPost.optJSONObject("tide_calendar");
        if (tc != null) {
            try {
                tideCalendar = new TideCalendar(tc);
                spot.setTideCalendar(tideCalendar);
            } catch (Exception e) {

            }
        }

        type = mPost.getInt("type");
    }

    /**
     * Parses the post and then builds its title and tag spannables at once, so a feed can draw it
     * right away.
     */
    public Post(JSONObject mPost, Community community) throws JSONException {
        this(mPost, community.getContext());
        prepareToDraw(community);
    }

    @Override
    public Uri getVideoUri() {
        // Returns the first video's URL only when the media type is VIDEO; image posts get null.
        if (isVideo()) {
            return Uri.parse(getPostMedia().getVideo().getVideoUrl());
        }

        return null;
    }

    @Override
    public boolean isVideo() {
        // A media type that is not set, as on a PostMedia built by the no-argument constructor
        // before setVideo or setGalleryType, counts as not a video.
        if (getPostMedia().getMediaType() == PostMedia.MediaType.IMAGE) {
            return false;
        }
        if (getPostMedia().getMediaType() == PostMedia.MediaType.VIDEO) {
            return true;
        }
         return false;
    }

    public PostStatus getPostStatus() {
        return postStatus;
    }

    public enum PostStatus {
        PUBLISHING, PENDING, PUBLISHED, ERROR
    }

    /**
     * Maps the part before the first underscore to a shore label, and an optional second part to a
     * side label. For example, "S-Off_l" gives "Side Offshore" plus the WKFIL_WindLeft string. Any
     * second part other than "l" gives WKFIL_WindRight, and an unknown first part adds no label.
     */
    private void getWindLabels(Context context) {
        String[] ss = windType.split("_");
        if (ss[0].equals("Off")) {
            mLabels.add("Offshore");
        }
        if (ss[0].equals("S-Off")) {
            mLabels.add("Side Offshore");
        }
        if (ss[0].equals("Side")) {
            mLabels.add("Side Shore");
        }
        if (ss[0].equals("S-On")) {
            mLabels.add("Side Onshore");
        }
        if (ss[0].equals("On")) {
            mLabels.add("Onshore");
        }
        if (ss.length > 1) {
            String mRes;
            if (ss[1].equals("l")) {
                mRes = context.getString(WkUtilities.getStringIdentifier(context, "WKFIL_WindLeft"));
            } else {
               mRes = context.getString(WkUtilities.getStringIdentifier(context, "WKFIL_WindRight"));
            }
            mLabels.add(mRes);
        }
    }

    /**
     * Joins activity ids with "|" and drops the trailing separator. Ids 3 and 7 give "3|7"; no
     * activities gives "".
     */
    public String getActivityIds() {
        String ret = "";
        for (SessionActivity activity: mSessionActivities) {
            int id = activity.getActivityId();
            ret += activity.getActivityId() + "|";
        }

        if (ret.length() > 0) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * When the session date has changed, the post goes back to PENDING, listeners are notified,
     * and the stale forecast and cached condition are dropped before the edit is sent.
     */
    public void updateSession(Community community, User user, CommunityRequestDone<Post> listener) {
        if (mSessionDateChanged) {
            postStatus = PostStatus.PENDING;
            Broadcaster.sendPostUpdatedBroadcast(community.getContext());
            // Must be cleared before startRequestingWeatherConditions, which does nothing while a
            // forecast is held.
            mForecast = null;
            startRequestingWeatherConditions(community.getContext());
            mSessionDateChanged = false;
            sessionCondition = null;
        }
        // The edit request is sent in every case, whether or not the date changed.
        CommunityApi.editPost(this, community, user, listener);

    }

    public boolean hasForecast() {
        return hasForecast;
    }

    public void setHasForecast(final boolean hasForecast) {
        this.hasForecast = hasForecast;
    }

    public void setActivityIds(String activityIds) {
        mActivityIds = activityIds;
    }

    /**
     * Parses a pipe-separated id string such as "3|7" into activities and appends each name to
     * mLabels. Empty pieces are skipped. A null string or a non-numeric piece ends parsing without
     * an error, keeping the activities already added.
     */
    public void getActivities(String activityIds, Context context) {

        mActivityIds = activityIds;
        try {
            String arr[] = activityIds.split("\\|");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].length()  > 0 && !arr[i].equals("|")) {
                    SessionActivity activity = SessionActivity.getSessionActivityFromId(Integer.parseInt(arr[i]),
                            context);
                    mSessionActivities.add(activity);
                    mLabels.add(activity.getActivityName());

                }
            }
        } catch (Exception e) {

        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DateTime getPublicationDateTime() {
        return publicationDateTime;
    }

    public void setPublicationDateTime(DateTime publicationDate) {
        this.publicationDateTime = publicationDate;
    }

    public DateTime getSessionDateTime() {
        return sessionDateTime;
    }

    /**
     * Flags the change so the next updateSession refetches conditions for the new date.
     */
    public void setSessionDateTime(DateTime sessionDateTime) {
        mSessionDateChanged = true;
        this.sessionDateTime = sessionDateTime;
    }

    public String getMessage() {
        // Returned trimmed; the stored message keeps any surrounding whitespace.
        if (null != message) {
            return message.trim();
        } else {
            return null;
        }

    }

    public ArrayList<String> getTags() {
        return mLabels;
    }

    /**
     * Each label is followed by four spaces, so ["Onshore", "Kite"] gives "Onshore    Kite    ".
     * prepareTags uses this string as the text that the spans are laid over.
     */
    public String getTagsString() {
        String tags = "";
        if (mLabels.size() > 0) {
            for (String tag: mLabels) {
                tags += tag + "    ";
            }
        }
        return tags;
    }

    public boolean isShareOnPublish() {
        return shareOnPublish;
    }

    public void setShareOnPublish(boolean shareOnPublish) {
        this.shareOnPublish = shareOnPublish;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    /**
     * Wraps a single photo into a new PostMedia, replacing any media held before.
     */
    private void setMedia(String mediaUrl, String previewUrl) {
        mPostMedia = new PostMedia();
        PhotoMedia photoMedia = new PhotoMedia(previewUrl, mediaUrl, sessionDateTime);
        mPostMedia.addPhoto(photoMedia);
    }

    /**
     * Rebuilds media from the preview gallery, keeping its layout type (which also marks the media
     * as IMAGE) and converting each preview image.
     */
    public void previewToMedia(PreviewPostGallery.PreviewGallery previewMedia) {
        mPostMedia = new PostMedia();
        mPostMedia.setGalleryType(previewMedia.getGalleryType());
        for (PreviewPostGallery.PreviewImage photo: previewMedia.getPhotos()) {
            previewImageToPhotoMedia(photo);
        }
    }

    private void previewImageToPhotoMedia(PreviewPostGallery.PreviewImage previewImage) {
        // Photos are stamped with the current sessionDateTime, so set the session date before
        // converting.
        PhotoMedia photoMedia = new PhotoMedia(previewImage, sessionDateTime);
        mPostMedia.addPhoto(photoMedia);
    }

    public PostMedia getPostMedia() {
        return mPostMedia;
    }

    public void setPostMedia(final PostMedia postMedia) {
        mPostMedia = postMedia;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setIsBanned(boolean isBanned) {
        this.isBanned = isBanned;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * Pushes the current forecast into the spot on each call, so callers see whatever polling has
     * stored.
     */
    public Spot getSpot() {
        if (null != spot) {
            spot.setForecast(mForecast);
        }
        return spot;
    }

    public ArrayList<SessionActivity> getSessionActivities() {
        return mSessionActivities;
    }
    public void setSessionActivities(ArrayList<SessionActivity> sessionActivities) {
        mSessionActivities = sessionActivities;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public SocialUser getUser() {
        return user;
    }

    public void setUser(SocialUser user) {
        this.user = user;
    }

    public boolean isUserLikesIt() {
        return userLikesIt;
    }

    public void setUserLikesIt(boolean userLikesIt) {
        this.userLikesIt = userLikesIt;
    }

    public int getThumb() {
        return thumb;
    }

    public void setThumb(int thumb) {
        this.thumb = thumb;
    }

    public TideCalendar getTideCalendar() {
        return tideCalendar;
    }

    public void setTideCalendar(TideCalendar tideCalendar) {
        this.tideCalendar = tideCalendar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWindType() {
        return windType;
    }

    public void setWindType(String windType) {
        this.windType = windType;
    }

    public ForecastCondition getSessionForecastCondition() {
        if (null == sessionCondition) {
            // Computed on first use and cached. While no forecast is held it returns null and
            // tries again on the next call.
            if (null != getSpot().getForecast()) {
                sessionCondition = getSpot().getForecast().getInterpolatedConditionAtDate(sessionDateTime);
            }
        }
        return sessionCondition;
    }

    public enum PostType {
        IMAGE,VIDEO
    }

    public enum PostPrivacy {
        PUBLIC, PRIVATE
    }

    public enum PictureType {
        THUMBNAIL, FULL_IMAGE
    }

    /**
     * Image or video media of a post, plus the layout used to draw its photos.
     */
    public static class PostMedia {

        ArrayList<PhotoMedia> photos = new ArrayList<>();
        /**
         * Gson maps this list to the "video" key.
         */
        @SerializedName("video")
        ArrayList<VideoMedia> videos;

        /**
         * Transient: mediaType and galleryType are skipped by Java serialization and by Gson, and
         * are recomputed or set after loading.
         */
        transient MediaType mediaType;
        transient PostFeedGallery.GalleryType galleryType;

        public enum MediaType {
            IMAGE, VIDEO
        }

        public PostMedia() {
            videos = new ArrayList<>();
        }

        /**
         * Starts as IMAGE and switches to VIDEO only when a "video" array with at least one entry
         * is present. The gallery layout is computed only for image media.
         */
        public PostMedia(final JSONObject object) throws JSONException {
            mediaType = MediaType.IMAGE;
            JSONArray jsonPhotos = object.getJSONArray("photos");
            for (int i = 0; i < jsonPhotos.length(); i++) {
                photos.add(new PhotoMedia(jsonPhotos.getJSONObject(i)));
            }
            if (object.has("video")) {
                videos = new ArrayList<>();
                JSONArray jsonVideos = object.getJSONArray("video");
                for (int i = 0; i < jsonVideos.length(); i++) {
                    videos.add(new VideoMedia(jsonVideos.getJSONObject(i)));
                }

                if (jsonVideos.length() > 0) {
                    mediaType = MediaType.VIDEO;
                }
            }
            if (mediaType == MediaType.IMAGE) {
                calculateGalleryType();
            }

        }

        public void setVideo(final VideoMedia video) {
            videos.add(video);
            mediaType = MediaType.VIDEO;
        }

        /**
         * Choosing a layout also marks the media as images.
         */
        public void setGalleryType(final PostFeedGallery.GalleryType type) {
            galleryType = type;
            mediaType = MediaType.IMAGE;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public VideoMedia getVideo() {



            // Returns the first video only; any others are kept but never returned here.
            if (videos.size() > 0) {
                return videos.get(0);
            }
            return null;
        }

        public ArrayList<PhotoMedia> getPhotos() {
            return photos;
        }

        public PostFeedGallery.GalleryType getGalleryType() {
            return galleryType;
        }

        /**
         * Needs at least one photo, since the first photo's orientation drives the choice. The
         * layout follows from the photo count and orientation. Two photos with mixed orientations
         * give TWO_SQUARE, and two landscapes give TWO_LANDSCAPE. Three photos give
         * THREE_LANDSCAPE only if the first is landscape. Four or more, say five with a portrait
         * first, give FOUR_PORTRAIT.
         */
        public void calculateGalleryType() {
                PhotoMedia.PictureOrientation firstImgOrientation = photos.get(0).getOrientation();
                switch (photos.size()) {
                    case 1:
                        galleryType = PostFeedGallery.GalleryType.ONE;
                        break;
                    case 2:
                        if (photos.get(1).getOrientation() != firstImgOrientation) {
                            galleryType = PostFeedGallery.GalleryType.TWO_SQUARE;
                        } else {
                            switch (firstImgOrientation) {
                                case LANDSCAPE:
                                    galleryType = PostFeedGallery.GalleryType.TWO_LANDSCAPE;
                                    break;
                                case PORTRAIT:
                                    galleryType = PostFeedGallery.GalleryType.TWO_PORTRAIT;
                                    break;
                                default:
                                    galleryType = PostFeedGallery.GalleryType.TWO_SQUARE;
                                    break;
                            }
                        }
                        break;
                    case 3:
                        switch (firstImgOrientation) {
                            case LANDSCAPE:
                                galleryType = PostFeedGallery.GalleryType.THREE_LANDSCAPE;
                                break;
                            default:
                                galleryType = PostFeedGallery.GalleryType.THREE_PORTRAIT;
                                break;
                        }
                        break;
                    default:
                        switch (firstImgOrientation) {
                            case LANDSCAPE:
                                galleryType = PostFeedGallery.GalleryType.FOUR_LANDSCAPE;
                                break;
                            case PORTRAIT:
                                galleryType = PostFeedGallery.GalleryType.FOUR_PORTRAIT;
                                break;
                            default:
                                galleryType = PostFeedGallery.GalleryType.FOUR_SQUARE;
                                break;

                        }
                }
        }

        public void addPhoto(PhotoMedia photoMedia) {
            photos.add(photoMedia);
        }
    }

    /**
     * Shares the post's app link through the Facebook share dialog, quoting the message when there
     * is one. Nothing happens when there is no link or the dialog cannot be shown.
     */
    public void shareLinkOnFacebook(Activity activity) {
        if (fbAppLink == null || fbAppLink.isEmpty() || fbAppLink.equals("null")) {
            // Return if the app link is not valid
            return;
        }

        // Create share
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(fbAppLink));
        if (message != null && !message.isEmpty()) {
            builder.setQuote(message);
        }
        final ShareLinkContent linkContent = builder.build();
        final ShareDialog shareDialog = new ShareDialog(activity);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(linkContent);
        }
    }

    public String getFbAppLink() {
        return fbAppLink;
    }

    public void setFbAppLink(String fbAppLink) {
        this.fbAppLink = fbAppLink;
    }

    /**
     * Takes the server-assigned values (spot, user, activities, id, app link) from the post
     * returned by publishing. post.getSpot also pushes that post's forecast into the copied spot.
     */
    private void copy(Post post) {
        setSpot(post.getSpot());
        setUser(post.getUser());
        setSessionActivities(post.getSessionActivities());
        setId(post.getId());
        setFbAppLink(post.getFbAppLink());
    }

    /**
     * Polls only if no forecast is held when called. Each attempt runs 2000 ms later on the main
     * looper. A null forecast from the server schedules another attempt, so polling repeats every
     * two seconds until one arrives. An error ends polling and marks the post ERROR.
     */
    private void startRequestingWeatherConditions(final Context context) {
        // Uses the main looper, so each delayed attempt starts on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (mForecast == null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommunityApi.requestWeatherConditions(Post.this, new CommunityRequestDone<Forecast>() {
                        @Override
                        public void onSuccess(Forecast forecast) {
                            if (forecast == null) {
                                startRequestingWeatherConditions(context);
                            } else {
                                // Once stored, later getSpot calls hand this forecast to the spot;
                                // the broadcast tells listeners to redraw the status.
                                mForecast = forecast;
                                postStatus = PostStatus.PUBLISHED;
                                Broadcaster.sendPostStatusChangedBroadcast(context);
                            }
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            postStatus = PostStatus.ERROR;
                            Broadcaster.sendPostStatusChangedBroadcast(context);
                        }
                    });

                }
            }, 2000);
        }
    }

    /**
     * Uploads as the session's current user. On success the post adopts the server's values,
     * becomes PENDING and notifies listeners, shares when asked, and starts polling for
     * conditions. On failure it becomes ERROR and the listener gets a Throwable that names the
     * error code.
     */
    public void publish(final Context context, final PublishListener uploadListener) {
        CommunityApi.publishPost(this, context, Session.getInstance(context).getUser(),
                new CommunityRequestDone<Post>() {
                    @Override
                    public void onSuccess(Post data) {
                        // Runs first so that the post already holds the server's values when the
                        // broadcasts, the share and the polling use it.
                        copy(data);
                        postStatus = PostStatus.PENDING;
                        Broadcaster.sendPostStatusChangedBroadcast(context);
                        Broadcaster.sendNewPostBroadcast(context);
                        // Sharing needs an Activity for the dialog, so it is skipped for other
                        // contexts even when shareOnPublish is set.
                        if (isShareOnPublish() && context instanceof Activity) {
                            shareLinkOnFacebook((Activity) context);
                        }
                        uploadListener.onNewPublish();
                        startRequestingWeatherConditions(context);
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        postStatus = PostStatus.ERROR;
                        Broadcaster.sendPostStatusChangedBroadcast(context);
                        uploadListener.onError(new Throwable("Error: " + errorCode.toString()));
                    }
                });
    }

    /**
     * Needs user and spot to be set, since the title uses the login and the spot name.
     */
    public void prepareToDraw(Community community)  {
        prepareTitle(community);
        prepareTags(community.getContext());
    }

    public void addSessionActivity(SessionActivity activity) {
        // Duplicates, judged by equals, are ignored, so a label is added only once per activity.
        if (!mSessionActivities.contains(activity)) {
            mSessionActivities.add(activity);
            mLabels.add(activity.getActivityName());
        }
    }

    public Boolean hasActivity(SessionActivity activity) {
        return mSessionActivities.contains(activity);
    }

    /**
     * Removes the entry only from mSessionActivities.
     */
    public void removeSessionActivity(SessionActivity activity) {
        mSessionActivities.remove(activity);
    }

    /**
     * Uses the first image. A path that exists on disk becomes a file URI; otherwise the remote
     * media URL is built with "_thumbnail" appended, so "abc" ends in "abc_thumbnail". Any
     * exception, including an empty image list, returns the Uri parsed from "no-value".
     */
    public Uri getLowResImageUri() {
        try {
            File file = new File(images.get(0));
            if (file.exists()) {
                return Uri.parse("file:///" + images.get(0));
            } else {
                return Uri.parse("https://media.example/".concat(images.get(0)).concat("_thumbnail"));
            }
        } catch (Exception e) {
            return Uri.parse("no-value");
        }
    }

    /**
     * Same choice as getLowResImageUri, but the remote URL has no thumbnail suffix.
     */
    public Uri getHighResImageUri() {
        try {
            File file = new File(images.get(0));
            if (file.exists()) {
                return Uri.parse("file:///" + images.get(0));
            } else {
                return Uri.parse("https://media.example/".concat(images.get(0)));
            }
        } catch (Exception e) {
            return Uri.parse("no-value");
        }
    }

    public String getS3ImageNames() {
        // Returns a JSON array string, for example ["a.jpg","b.jpg"].
        return new JSONArray(mS3ImageNames).toString();
    }

    public interface PublishListener {
        void onNewPublish();
        void onError(Throwable error);
    }

    /**
     * Lays a rounded, clickable span over each label inside the joined tag text, feeding each
     * result into the next builder pass so that all the spans end up on one string. Tapping a tag
     * shows a toast with its text. With no labels the result is null.
     */
    private void prepareTags(Context context) {
        SpannableString tags = new SpannableString(getTagsString());
        ArrayList<String> labels = getTags();
        final int tagRadius = context.getResources().getDimensionPixelSize(R.dimen.post_tags_radius);
        final int tagPadding = context.getResources().getDimensionPixelSize(R.dimen.post_tags_padding);
        final int tagHeight = context.getResources().getDimensionPixelSize(R.dimen.post_tags_height);
        if (labels.size() > 0) {
            for (final String tag: labels) {
                tags = new ClickableStringBuilder()
                        .setText(tags)
                        .setColor(ContextCompat.getColor(context, R.color.google_white))
                        .setTag(tag, new ClickableStringListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, "Click on: " + tag, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setBackgroundRoundedCorners(tagRadius, tagHeight, tagPadding, ContextCompat.getColor(context,
                                R.color.labels_post_background_color))
                        .build();
            }
            mTagsSpannableString =  tags;
        } else {
            mTagsSpannableString = null;
        }

    }

    public SpannableString getTagsSpannableString() {
        return mTagsSpannableString;
    }

    /**
     * Builds the title from the COMPostTitle format filled with the login and the spot name, then
     * appends the sub-region, the region and the country as separate clickable parts.
     */
    private void prepareTitle(final Community community) {
        final Context context = community.getContext();
        String title = context.getString(R.string.COMPostTitle);
        // Requires user and spot to be non-null.
        SpannableString mText = new SpannableString(String.format(title, user.getLogin(), getSpot().getSpotName()));
        SpannableString userString = new ClickableStringBuilder()
                .setText(mText)
                .setBold(true)
                .setColor(ContextCompat.getColor(context, R.color.link_color))
                .setSize(16)
                .setTag(getUser().getLogin(), new ClickableStringListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putSerializable("user_feed", getUser());
                        UserFeed userFeed = UserFeed.newInstance(args);
                        community.addFragment(userFeed);
                    }
                })
                .setTag(getSpot().getSpotName(), new ClickableStringListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the spot name stores it as the menu spot and opens the menu
                        // fragment dated now. The context must be an AppCompatActivity for the
                        // show call.
                        SharedMemoryManager.getInstance(context).setMenuSpot(getSpot());
                        Bundle args = new Bundle();
                        args.putInt("spot", getSpot().getSpotID());
                        DateTime date = new DateTime();
                        args.putSerializable("selected_date", date);
                        args.putBoolean("from_community", true);
                        MenuFragment fragment = MenuFragment.newInstance(args);
                        fragment.show((AppCompatActivity) context);
                    }
                })
                .build();
        SpannableString regionString = null;
        // A region part is added only when the spot's region id is positive; the same rule applies
        // to the sub-region below.
        if (getSpot().getRegionId() > 0) {
            mText = new SpannableString(", " + getSpot().getRegion());
            regionString = new ClickableStringBuilder()
                    .setText(mText)
                    .setBold(false)
                    .setColor(ContextCompat.getColor(context, R.color.link_color))
                    .setSize(18)
                    .setTag(getSpot().getRegion(), new ClickableStringListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putSerializable("feed_title", getSpot().getRegion());
                            args.putSerializable("region_id", getSpot().getRegionId());
                            RegionFeed regionFeed = RegionFeed.newInstance(args);
                            community.addFragment(regionFeed);
                        }
                    })
                    .build();
        }
        SpannableString subRegionString = null;
        if (getSpot().getSubRegionId() > 0) {
            mText = new SpannableString(", " + spot.getSubRegion());
            subRegionString = new ClickableStringBuilder()
                    .setText(mText)
                    .setBold(false)
                    .setColor(ContextCompat.getColor(context, R.color.link_color))
                    .setSize(20)
                    .setTag(getSpot().getSubRegion(), new ClickableStringListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putSerializable("region_id", getSpot().getSubRegionId());
                            args.putSerializable("feed_title", getSpot().getSubRegion());
                            SubRegionFeed subRegionFeed = SubRegionFeed.newInstance(args);
                            community.addFragment(subRegionFeed);
                        }
                    })
                    .build();

        }

        // Treats the spot's country value as a country code for Locale and shows its name in the
        // app's display locale; that name is also the tappable text.
        final String countryName = new Locale("", getSpot().getCountry())
                .getDisplayCountry(Utils.getAppDisplayLocale(context));
        mText = new SpannableString(", " + countryName);
        SpannableString countryString = new ClickableStringBuilder()
                .setText(mText)
                .setBold(false)
                .setColor(ContextCompat.getColor(context, R.color.link_color))
                .setSize(22)
                .setTag(countryName, new ClickableStringListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putSerializable("country_code", getSpot().getCountry());
                        args.putSerializable("feed_title", countryName);
                        CountryFeed countryFeed = CountryFeed.newInstance(args);
                        community.addFragment(countryFeed);
                    }
                })
                .build();
        // The parts are joined in the order user, sub-region, region, country, followed by a
        // trailing space.
        if (subRegionString != null) {
            mPostTitle = new SpannableString(TextUtils.concat(userString, subRegionString, regionString, countryString, " "));
        } else if (regionString != null) {
            mPostTitle =  new SpannableString(TextUtils.concat(userString, regionString, countryString, " "));
        } else {
            mPostTitle =  new SpannableString(TextUtils.concat(userString, countryString, " "));
        }
    }

    public SpannableString getTitle() {
        return mPostTitle;
    }

    /**
     * Posts hash by server id.
     */
    @Override
    public int hashCode() {
        return id;
    }

}
