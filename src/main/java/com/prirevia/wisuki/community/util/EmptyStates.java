/*
 * Builds placeholder views for screens that have nothing to show. getEmptyState maps each type to
 * a localized message and, for some types, a button label and an image. It then hands these to a
 * helper, and every path ends in createEmptyState. That method inflates the shared empty_state
 * layout against the parent without attaching it, so the caller must add the returned view itself.
 * Only the button reacts to input, by calling the given action.
 */
package com.prirevia.wisuki.community.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevia.wisuki.R;

/**
 * EmptyStates is the class responsible of managing all the EmptyStates of the application
 */

public class EmptyStates {

    // Public Classes
    public enum EmptyStateType {
        NETWORK,
        GEOLOCATION,
        FAVORITES,
        NO_SPOTS_FOUND,
        TIDE,
        FEED_SPOT,
        FEED_USER,
        FEED_USER_LOGGED_IN,
        NO_USERS_FOUND,
        NO_WEBCAMS_AVAILABLE,
        USER_FRIENDS,
        CAMERA_PERMISSION,
        GALLERY_PERMISSION,
        NO_BLOCKED_USERS,
        NOT_LOGGED,
        NO_TRANSACTIONS
    }

    /**
     * Runs when the empty state's button is clicked; it may be null, and a shown button then does
     * nothing.
     */
    public interface EmptyStateAction {
        void onClick();
    }

    // Methods
    public static View getEmptyState(EmptyStateType type, ViewGroup parent, final EmptyStateAction action) {
        // Strings are resolved through the parent's context, so they follow that context's locale
        // and resources.
        Context context = parent.getContext();

        // NETWORK, GEOLOCATION, FAVORITES and NO_SPOTS_FOUND get an image, a message and a button;
        // FEED_SPOT, USER_FRIENDS and NOT_LOGGED get a message and a button; all the other types
        // get a message only.
        switch (type) {
            case NETWORK: {
                String buttonTitle = context.getString(R.string.Retry);
                String message = context.getString(R.string.Network_error);
                return createEmptyState(parent, message, buttonTitle, R.drawable.empty_state_alert, true, true,  action);
            }

            case GEOLOCATION: {
                String buttonTitle = context.getString(R.string.Retry);
                String message = context.getString(R.string.Geolocation_not_available);
                return createEmptyState(parent, message, buttonTitle, R.drawable.empty_state_location, true, true,  action);
            }

            case FAVORITES: {
                String buttonTitle = context.getString(R.string.Explore);
                String message = context.getString(R.string.No_favorite_spots_added);
                return createEmptyState(parent, message, buttonTitle, R.drawable.empty_state_favorites, true, true,  action);
            }

            case NO_SPOTS_FOUND: {
                String buttonTitle = context.getString(R.string.Explore);
                String message = context.getString(R.string.No_spots_found);
                return createEmptyState(parent, message, buttonTitle, R.drawable.empty_state_no_items, true, true,  action);
            }

            case NO_WEBCAMS_AVAILABLE: {
                String message = context.getString(R.string.Webcams_not_available);
                return emptyStateWithTextOnly(parent, message);
            }

            case TIDE: {
                String message = context.getString(R.string.Tide_not_available);
                return emptyStateWithTextOnly(parent, message);
            }

            case FEED_SPOT: {
                String message = context.getString(R.string.COMSpotFeedEmptyStateTitle);
                String buttonTitle = context.getString(R.string.Publish);
                return emptyStateWithTextAndAction(parent, message, buttonTitle, action);
            }

            case FEED_USER: {
                String message = context.getString(R.string.COMUserFeedEmptyStateTitle);
                return emptyStateWithTextOnly(parent, message);
            }

            case FEED_USER_LOGGED_IN: {
                String message = context.getString(R.string.COMUserLoggedInFeedEmptyStateTitle);
                return emptyStateWithTextOnly(parent, message);
            }

            case NO_USERS_FOUND: {
                String message = context.getString(R.string.No_users_found);
                return emptyStateWithTextOnly(parent, message);
            }

            case USER_FRIENDS: {
                String text = context.getString(R.string.COMUserFriendsEmptyStateTitle);
                String button = context.getString(R.string.COMUserFriendsEmptyStateAction);

                return emptyStateWithTextAndAction(parent, text, button, action);
            }

            case CAMERA_PERMISSION: {
                String message = context.getString(R.string.COMPhotoCameraAccessEmptyStateTitle);
                return emptyStateWithTextOnly(parent, message);
            }

            case GALLERY_PERMISSION: {
                String message = context.getString(R.string.COMPhotoLibraryAccessEmptyStateTitle);
                return emptyStateWithTextOnly(parent, message);
            }

            case NO_BLOCKED_USERS: {
                String text = context.getString(R.string.No_blocked_users);
                return emptyStateWithTextOnly(parent, text);
            }

            case NOT_LOGGED: {
                // The empty message hides the text view, so this state shows only the log-in
                // button.
                String text = "";
                String button = context.getString(R.string.Log_in);
                return emptyStateWithTextAndAction(parent, text, button, action);
            }

            case NO_TRANSACTIONS: {
                String text = context.getString(R.string.WKIAP_HistoryEmpty);
                return emptyStateWithTextOnly(parent, text);
            }

            // Each current constant has its own case, so this runs only for a constant without
            // one; it returns a view with the image, message and button all hidden.
            default: {
                String message = "";
                return emptyStateWithTextOnly(parent, message);
            }
        }
    }

    /**
     * The two flags choose between showing and hiding the image and the button, while the message
     * is hidden whenever it is empty; message must not be null, because its length is read.
     */
    private static View createEmptyState(ViewGroup parent, String message, String buttonTitle, int imageId, boolean imageVisible, boolean buttonVisible,  final EmptyStateAction action) {

        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the parent only supplies layout params, and adding the view to
        // a parent is left to the caller.
        View emptyState = inflater.inflate(R.layout.empty_state, parent,false);

        // Image
        ImageView emptyStateImage = (ImageView) emptyState.findViewById(R.id.emptyStateImage);
        // The text-only helpers pass 0 here, but the image is then hidden, so nothing is drawn for
        // it.
        emptyStateImage.setImageResource(imageId);
        if (imageVisible) {
            emptyStateImage.setVisibility(View.VISIBLE);
        } else {
            emptyStateImage.setVisibility(View.GONE);
        }

        // Message
        TextView emptyStateMessage = (TextView) emptyState.findViewById(R.id.emptyStateMessage);
        // An empty string sets the message to GONE, so the layout keeps no space for it.
        if (message.length() == 0) {
            emptyStateMessage.setVisibility(View.GONE);
        } else {
            emptyStateMessage.setVisibility(View.VISIBLE);
        }

        // Button
        Button retryButton = (Button) emptyState.findViewById(R.id.retryButton);
        // The label is set even when the button will be hidden; in that case the helpers pass
        // null.
        retryButton.setText(buttonTitle);
        if (buttonVisible) {
            // The null check lets a shown button have no action, and its clicks are then ignored.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action != null) {
                        action.onClick();
                    }
                }
            });
        } else {
            // Only this branch changes the button's visibility; a shown button keeps whatever
            // visibility the layout gives it.
            retryButton.setVisibility(View.GONE);
        }

        emptyStateMessage.setText(message);

        return emptyState;
    }

    /**
     * Shows the image and the message, with the button hidden and no action.
     */
    private static View emptyStateWithImageAndText(ViewGroup parent, String message, int imageId) {
        return createEmptyState(parent, message, null, imageId, true, false, null);
    }

    /**
     * Image id 0 and both flags false leave only the message, or an entirely blank view if the
     * message is empty.
     */
    private static View emptyStateWithTextOnly(ViewGroup parent, String message) {
        return createEmptyState(parent, message, null, 0, false, false, null);
    }

    /**
     * Shows the message and the button with no image; the action runs when the button is clicked.
     */
    private static View emptyStateWithTextAndAction(ViewGroup parent, String message, String buttonTitle, final EmptyStateAction action) {
        return createEmptyState(parent, message, buttonTitle, 0, false, true, action);
    }
}
