/*
 * Lets a media item report how much of its view is visible and be toggled active.
 */
package com.prirevia.wisuki.community.interfaces;

import android.view.View;

/**
 * For media streams, images/videos
 */

public interface VideoItem {
     boolean isVideo();

     int getVisibilityPercentage(View itemView);

     void setActive(boolean active);
}
