/*
 * Holds one comment on a post and prepares its display text. The JSON constructor parses the id,
 * author, date and text, then prepareToDraw builds a spannable string that starts with the
 * author's login, styled and clickable. Clicking the login opens that author's UserFeed when the
 * main content fragment is the Community screen. Equality and hashing use the date alone.
 */
package com.prirevia.wisuki.community.models;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.ClickableStringListener;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable, Cloneable {

    private int id;
    private DateTime date;
    private SocialUser user;
    private String message;
    private boolean mSelected = false;
    private SpannableString mMessageSpannableString;

    public Comment() {
    }

    /**
     * The date arrives in seconds and is multiplied by 1000 to give DateTime its milliseconds, so
     * 1500 becomes 1500000. The context is passed straight on to prepareToDraw.
     */
    public Comment(JSONObject jo, final Context context) throws JSONException {
        super();

        id = jo.getInt("comment_id");
        user = new SocialUser(jo.getJSONObject("user"));
        date = new DateTime(((long) jo.getLong("date")) * 1000);
        message = jo.getString("comment");
        prepareToDraw(context);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Two comments are equal when their dates match; id, author and text are ignored. Any argument
     * that is not a Comment makes the cast throw ClassCastException.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        Comment c = (Comment) o;
        if (date.equals(c.getDate())) {
            equals = true;
        }
        return equals;
    }

    /**
     * The context must be a MainActivity, because the click handler casts it to look up the
     * fragment in main_content. The text is the login, a space and the message, with only the
     * login styled and tagged by ClickableStringBuilder.
     */
    public void prepareToDraw(final Context context) {
        final ClickableStringListener listener = new ClickableStringListener() {
            @Override
            public void onClick(View widget) {
                Bundle data = new Bundle();
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.main_content);
                if (f instanceof Community) {
                    data.putSerializable("user_feed", getUser());
                    UserFeed communityFeed = UserFeed.newInstance(data);
                    ((Community) f).addFragment(communityFeed);
                }
            }
        };

        String comment = getUser().getLogin() + " " + getMessage();

        SpannableString spannableString = new SpannableString(comment);
        ClickableStringBuilder builder = new ClickableStringBuilder();

        mMessageSpannableString = builder.setText(spannableString)
                .setBold(true)
                .setColor(ContextCompat.getColor(context, R.color.link_color))
                .setTag(getUser().getLogin(), listener)
                .build();

    }

    /**
     * Hashes the date alone to stay consistent with equals; a null date hashes to 0.
     */
    public int hashCode() {
        return date == null ? 0 : date.hashCode();
    }

    /**
     * Null until prepareToDraw has run, as after the no-argument constructor.
     */
    public SpannableString getMessageSpannableString() {
        return mMessageSpannableString;
    }

    // Getters and Setters //

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public SocialUser getUser() {
        return user;
    }

    public void setUser(SocialUser user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
