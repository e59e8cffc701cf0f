package com.prirevia.wisuki.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.LogIn;
import com.prirevia.wisuki.community.models.SocialUser;

/**
 * Dialogs shown from several screens. The context must be an activity.
 */
public class DialogsHelper {

    public interface OnCustomSpotNameListener {
        void onNameConfirmed(String spotName);
    }

    /**
     * Suggests logging in to a pro user who is not logged in.
     */
    public static void showLogInDialog(Context context) {
        showLogInDialog(context, R.string.login_pro_message);
    }

    /**
     * The log-in button opens LogIn.
     */
    public static void showLogInDialog(final Context context, @StringRes int message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.Log_in)
                .setMessage(message)
                .setPositiveButton(R.string.Log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LogIn.class));
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    public static void showExceptionDialog(Context context, Exception e) {
        new AlertDialog.Builder(context)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showLogInFailed(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.Log_in_failed)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlertDialogLoggedOut(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.logged_out_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The listener runs only when the user confirms the unfollow.
     */
    public static void showUnfollowAlertDialog(Context context, SocialUser user,
                                               DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.unfollow_confirm_format, user.getName()))
                .setPositiveButton(R.string.COM_Unfollow_Action, listener)
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Asks for the name of the new custom spot and hands it to the listener on Done.
     */
    public static void showConfirmCustomSpotDialog(Context context, final OnCustomSpotNameListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_spot_name, null, false);
        final EditText nameEditText = view.findViewById(R.id.customSpotNameEditText);
        new AlertDialog.Builder(context)
                .setTitle(R.string.Name)
                .setView(view)
                .setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNameConfirmed(nameEditText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Returned already shown, so its R.id.progressBar can be looked up at once. It cannot be
     * cancelled; the caller dismisses it.
     */
    public static AlertDialog buildProgressDialog(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
