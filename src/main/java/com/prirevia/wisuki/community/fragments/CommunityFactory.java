/*
 * Builds Community hosts by packing a FeedType under "feed_type", plus any extras that type reads,
 * into the arguments given to Community.newInstance. buildCommunityFromIntent turns an incoming
 * Intent into a host: a data URI opens a post from its "post" query parameter, otherwise the
 * Intent's own "feed_type" and optional "feed_title" extras are copied. It returns null when there
 * is neither, or when any step throws.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prirevia.wisuki.community.models.SocialUser;

public class CommunityFactory {
    
    // Feeds definition
    
    public static Community buildGeneralFeedCommunity() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.GENERAL);
        return Community.newInstance(arguments);
    }

    public static Community buildFavoritesFeedCommunity() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.FAVORITES);
        return Community.newInstance(arguments);
    }

    public static Community buildNearbyFeedCommunity() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.NEARBY);
        return Community.newInstance(arguments);
    }
    
    /**
     * Community's GROUP case reads "feed_title" as the FeedForSpotGroup title.
     */
    public static Community buildSpotGroupFeedCommunity(String groupDefinition) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.GROUP);
        arguments.putString("feed_title", groupDefinition);
        return Community.newInstance(arguments);
    }

    public static Community buildSpotFeedCommunity(String spotDefinition) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.SPOT);
        arguments.putString("feed_title", spotDefinition);
        return Community.newInstance(arguments);
    }
    
    /**
     * Community compares this user with the session's social user to choose between UserFeed and
     * the own AccountTab.
     */
    public static Community buildUserFeedCommunity(SocialUser user) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.USER_FEED);
        arguments.putSerializable("user_feed", user);
        return Community.newInstance(arguments);
    }
    
    public static Community buildNotificationCenterCommunity() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.SOCIAL_ACTIVITY);
        return Community.newInstance(arguments);
    }

    /**
     * EMPTY maps to no child, so the host shows only its own layout.
     */
    public static Community buildEmptyCommunity() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.EMPTY);
        return Community.newInstance(arguments);
    }
    
    public static Community buildPostCommunity(int postId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("feed_type", Community.FeedType.POST);
        // Stored as a boxed Integer, which Community reads back with getInt.
        arguments.putSerializable("post_id", postId);
        return Community.newInstance(arguments);
    }


    private static Community buildCommunityFromURI(Uri uri) {
        // For "?post=42" this yields buildPostCommunity(42); a missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which buildCommunityFromIntent turns into
        // null.
        String id = uri.getQueryParameter("post");
        Community community = buildPostCommunity(Integer.valueOf(id));
        return community;
    }

    public static Community buildCommunityFromIntent(Intent intent) {
        try {
            // A "feed_type" extra of another type throws ClassCastException here and ends in the
            // catch, returning null.
            Community.FeedType feedType = (Community.FeedType) intent.getSerializableExtra("feed_type");
            Uri data = intent.getData();
            if (data != null) {
                // Nulllify the intent data
                Community result = buildCommunityFromURI(data);
                // Once the data is cleared, a later call with this same Intent falls through to
                // the extras instead of opening the post again.
                intent.setData(null);
                return result;
            } else {
                if (feedType != null) {
                    String spotId = intent.getStringExtra("feed_title");
                    Bundle args = new Bundle();
                    args.putSerializable("feed_type", feedType);
                    // "feed_title" is copied only when present, so types that do not read it get
                    // no extra key.
                    if (spotId != null) {
                        args.putSerializable("feed_title", spotId);
                    }
                    Community result = Community.newInstance(args);
                    return result;
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
