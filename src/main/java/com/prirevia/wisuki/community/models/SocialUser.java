/*
 * Represents a community user with profile counts, follow state and image identifiers, built from
 * a Realm record, an app account or a server JSON entry. The JSON path also derives a thumbnail
 * image id from the profile image. The isOwner checks let admins pass outright, while other users
 * must match by user id. Equality and hashing use the id alone.
 */
package com.prirevia.wisuki.community.models;

import android.net.Uri;

import com.prirevia.wisuki.community.interfaces.SocialUserInterface;
import com.prirevia.wisuki.community.models.realm_objects.SocialUserRealm;
import com.prirevia.wisuki.objects.User;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser implements Serializable, SocialUserInterface {

	private int id;
	private String name;
	private String login;
	private int followers;
	private int followees;
	private boolean following;
	private String userImageId;
	private boolean isAdmin;
    private String userThumbImageId;
	private String pass;
	private boolean blocked;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public int getFollowers() {
		return followers;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public int getFollowees() {
		return followees;
	}

	public void setFollowees(int followees) {
		this.followees = followees;
	}

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    public boolean isFollowing() {
		return following;
	}
	
	public void setFollowing(boolean following) {
		this.following = following;
	}

    /**
     * Copies the profile fields from the stored record; isAdmin is always false here, and pass and
     * blocked keep their defaults.
     */
    public SocialUser(SocialUserRealm socialUserRealm){
        this.name = socialUserRealm.getName();
        this.login = socialUserRealm.getLogin();
        this.followees = socialUserRealm.getFollowees();
        this.followers = socialUserRealm.getFollowers();
        this.id = socialUserRealm.getId();
        this.userImageId = socialUserRealm.getUserImageId();
        this.following = socialUserRealm.isFollowing();
        this.isAdmin = false;
        this.userThumbImageId = socialUserRealm.getUserThumbImageId();
    }

    /**
     * Only the id and password are set; name, login, image ids and counts stay null or zero.
     */
    public SocialUser(User user){
        this.id = user.getId();
        this.pass = user.getPass();
        this.isAdmin = false;
    }
	
	/**
	 * An empty profile_image leaves both image ids empty. For a host matching the checked name,
	 * the first width and height query values are rewritten, so width=720 becomes width=128. Any
	 * other value gets a suffix, so abc becomes abc_thumbnail.
	 */
	public SocialUser(JSONObject jo) throws JSONException {
		name = jo.getString("user_name");
		login = jo.getString("user_login");
		followees = jo.getInt("user_following");
		followers = jo.getInt("user_followers");
		following = jo.getBoolean("following");
        isAdmin = jo.optBoolean("is_admin", false);
		id = jo.getInt("user_id");
		userImageId = jo.getString("profile_image");
		userThumbImageId = userImageId;
		if (userImageId.length() > 0) {
            Uri uri = Uri.parse(userImageId);
            if(uri.getHost() != null && uri.getHost().contains("facebook")){
                userThumbImageId = userImageId.replaceFirst("width=\\d+", "width=128");
                userThumbImageId = userThumbImageId.replaceFirst("height=\\d+", "height=128");
            }else{
                userThumbImageId += "_thumbnail";
            }
		}
	}

	public String getUserImageId() {
		return userImageId;
	}

	public void setUserImageId(String userImageId) {
		this.userImageId = userImageId;
	}

	public String getUserThumbImageId() {
		return userThumbImageId;
	}

	public void setUserThumbImageId(String userThumbImageId) {
		this.userThumbImageId = userThumbImageId;
	}

	/**
	 * Admins own everything; otherwise every comment must belong to this user, and an empty list
	 * returns true.
	 */
	public boolean isOwner(ArrayList<Comment> comments) {
        if(isAdmin){
            return true;
        }
		for (Comment comment : comments) {
			if(!isOwner(comment)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares authors through equals, so ownership means equal user ids.
	 */
	public boolean isOwner(Comment comment) {
        if(isAdmin){
            return true;
        }
		SocialUser owner = comment.getUser();
		return owner.equals(this);
	}

	public boolean isOwner(Post currentPost) {
        if(isAdmin){
            return true;
        }
		SocialUser owner = currentPost.getUser();
		return owner.equals(this);
	}

    /**
     * Null is unequal; any other object is cast to SocialUser, so a different type throws
     * ClassCastException.
     */
    @Override
    public boolean equals(Object obj) {
		if(obj==null){
			return false;
		}else{
			SocialUser socialUser = (SocialUser) obj;
			return (socialUser.getId() == this.getId());
		}
    }

    @Override
    public int hashCode() {
        return id;
    }
}
