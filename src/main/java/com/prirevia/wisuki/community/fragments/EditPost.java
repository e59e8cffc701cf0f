/*
 * Lets the user edit a post's message, privacy, session date and time, and session activities. The
 * post comes from newInstance, or from SharedMemoryManager when the screen is rebuilt. Tapping the
 * date opens DatePickerFragment, which then opens TimePickerFragment. Both pickers work on the
 * static sessionDateTime, and the time picker copies the result into the post and the label.
 * Privacy and activity changes go straight into the post, but the message is copied only when Save
 * is chosen, which sends the post through updateSession.
 */
package com.prirevia.wisuki.community.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SessionActivity;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EditPost extends CommunityFragment {

    // ButterKnife variables
    @BindView(R.id.messageET) EditText messageET;
    @BindView(R.id.sessionDateTV) TextView sessionDateTV;

    @BindView(R.id.publicPostTV) TextView publicPostTextView;
    @BindView(R.id.publicPostIconTV) TextView publicPostIconTextView;
    @BindView(R.id.privatePostTV) TextView privatePostTextView;
    @BindView(R.id.privatePostIconTV) TextView privatePostIconTextView;

    @BindColor(R.color.share_tags_color) int tagsTextColor;
    @BindColor(R.color.primary_color) int primaryColor;
    @BindColor(R.color.text_disabled) int textDisabledColor;
    @BindColor(R.color.share_tags_background) int tagsBackgroundColor;
    @BindColor(R.color.black) int blackColor;
    @BindColor(R.color.white) int whiteColor;

    /**
     * padding is the vertical padding of each activity row, and leftMargin is the indentation of
     * each row.
     */
    @BindDimen(R.dimen.session_activity_padding) int padding;
    @BindDimen(R.dimen.session_activity_left_margin) int leftMargin;



    private View mRootView;
    private Post mPost;
    private Typeface mFontello;

    /**
     * Static so that the static picker classes, which hold no reference to this fragment, can read
     * and change the session time being edited; it holds the time in UTC.
     */
    private static DateTime sessionDateTime;

    /**
     * The post is handed over through a setter rather than the arguments bundle, which is why
     * onCreateView must store it in shared memory on first creation.
     */
    public static EditPost newInstance(Post post) {
        EditPost fragment = new EditPost();
        fragment.setPost(post);
        return fragment;
    }

    public EditPost() {
    }

    public Post getPost() {
        return mPost;
    }

    public void setPost(Post post) {
        mPost = post;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The post waits in the application's memory, where this screen finds it again when the
        // system builds it anew, for example on rotation.
        SharedMemoryManager memory = SharedMemoryManager.getInstance(getActivity());
        if (mPost == null) {
            mPost = memory.getSelectedPost();
        } else {
            memory.setSelectedPost(mPost);
        }
        mRootView = inflater.inflate(R.layout.fragment_edit_session, container, false);
        mFontello = Utils.getFontello(getContext());

        // instead of findViewById we bind ButterKnife ;)
        ButterKnife.bind(this, mRootView);

        publicPostIconTextView.setTypeface(mFontello);
        privatePostIconTextView.setTypeface(mFontello);

        // set post privacy
        if (mPost.isPublic()) {
            setPublicPostEnabled();
        } else {
            setPrivatePostEnabled();
        }

        sessionDateTime = mPost.getSessionDateTime();
        // Converting to UTC means the label and both pickers show UTC wall time, so a session at
        // 10:00 in a UTC+2 zone appears as 08:00.
        sessionDateTime = sessionDateTime.toDateTime(DateTimeZone.UTC);
        sessionDateTV.setText(sessionDateTime.toString("EEEE dd MMMM YYY HH:mm"));
        // Pickers that the system restored with this screen get its new label and the post.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DatePickerFragment datePicker = (DatePickerFragment) fragmentManager.findFragmentByTag("datePicker");
        if (datePicker != null) {
            datePicker.setSessionDateTextView(sessionDateTV);
            datePicker.setPost(mPost);
        }
        TimePickerFragment timePicker = (TimePickerFragment) fragmentManager.findFragmentByTag("timePicker");
        if (timePicker != null) {
            timePicker.setSessionDateTextView(sessionDateTV);
            timePicker.setPost(mPost);
        }

        // Set current message
        messageET.setText(mPost.getMessage());
        messageET.setTextColor(blackColor);

        prepareSessionActivities();

        // add menu bar
        setHasOptionsMenu(true);

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the activity or other fragments, so only this
        // screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_edit_post, menu);

        MenuItem item = menu.findItem(R.id.action_save);
        Drawable drawable = item.getIcon();
        // The icon is wrapped before tinting so the tint applies through DrawableCompat, and the
        // tinted copy replaces the original icon.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, whiteColor);
        item.setIcon(drawable);
    }

    @OnClick(R.id.sessionDateTV)
    public void selectDate() {
        DialogFragment newFragment;
        newFragment = DatePickerFragment.newInstance(sessionDateTV, mPost);
        // The "datePicker" tag is what onCreateView looks up to reconnect a picker the system
        // restored.
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        User user = Session.getInstance(getContext()).getUser();

        switch (item.getItemId()) {
            case R.id.action_save:
                // The message is copied into the post only here, so text typed without saving
                // never reaches mPost.
                mPost.setMessage(messageET.getText().toString());

                mPost.updateSession(getCommunity(), user, new CommunityRequestDone<Post>() {
                    @Override
                    public void onSuccess(final Post data) {
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        // The callback can arrive after the fragment is detached, when there is no
                        // context to show a toast with.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Could not save the post", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                return true;
        }

        return false;
    }

    /**
     * Inflates and adds to the main layout the Session activities that the user can select
     */
    private void prepareSessionActivities() {
        LinearLayout mainLinearLayout = (LinearLayout)mRootView.findViewById(R.id.scollViewContentLL);

        // One row is built per activity, and each row starts checked if the post already has that
        // activity.
        for(final SessionActivity activity : SessionActivity.getAllActivities(getContext())) {
            final CheckedTextView activityCheckedTextView = new CheckedTextView(getContext());
            activityCheckedTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            activityCheckedTextView.setText(activity.getActivityName());
            activityCheckedTextView.setPadding(0, padding, 0, padding);

            // The theme's multiple-choice indicator gives each row the standard checkbox, and the
            // typed array is recycled once the drawable is read.
            int[] attribute = new int[] { android.R.attr.listChoiceIndicatorMultiple };
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attribute);
            Drawable drawable = array.getDrawable(0);
            array.recycle();
            activityCheckedTextView.setCheckMarkDrawable(drawable);

            activityCheckedTextView.setChecked(mPost.hasActivity(activity));

            activityCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click flips the row's checked state, then mirrors it into the
                    // activity and the post.
                    boolean checked = !activityCheckedTextView.isChecked();
                    activityCheckedTextView.setChecked(checked);
                    activity.setSelected(checked);

                    if (checked) {
                        mPost.addSessionActivity(activity);
                    } else {
                        mPost.removeSessionActivity(activity);
                    }
                }
            });

            ((LinearLayout.LayoutParams) activityCheckedTextView.getLayoutParams()).setMargins(leftMargin, 0, 0, 0);

            mainLinearLayout.addView(activityCheckedTextView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The focused view supplies the window token needed to hide the keyboard, so the keyboard
        // does not stay open after the screen leaves.
        View v = getActivity().getCurrentFocus();
        // hide keyboard
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @OnClick(R.id.publicPostRL)
    public void setPublicPostEnabled() {
        publicPostTextView.setTextColor(primaryColor);
        publicPostIconTextView.setTextColor(primaryColor);

        privatePostIconTextView.setTextColor(textDisabledColor);
        privatePostTextView.setTextColor(textDisabledColor);

        // Each tap also saves this choice as the default privacy for later posts.
        AppPreferences.getInstance(getActivity()).setDefaultPostPrivacy(Post.PostPrivacy.PUBLIC);
        mPost.setIsPublic(true);
    }

    @OnClick(R.id.privatePostRL)
    public void setPrivatePostEnabled() {
        // Greys out the public option and highlights the private one, the mirror of
        // setPublicPostEnabled.
        publicPostTextView.setTextColor(textDisabledColor);
        publicPostIconTextView.setTextColor(textDisabledColor);

        privatePostIconTextView.setTextColor(primaryColor);
        privatePostTextView.setTextColor(primaryColor);

        AppPreferences.getInstance(getActivity()).setDefaultPostPrivacy(Post.PostPrivacy.PRIVATE);
        mPost.setIsPublic(false);
    }

    /**
     * The public no-argument constructor lets the system rebuild the dialog. The label and post
     * are set only through setters and are lost on a rebuild, which is why EditPost's onCreateView
     * sets them again.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private TextView mSessionDateTextView;
        private Post mPost;

        public DatePickerFragment() {

        }

        public void setSessionDateTextView(TextView textView) {
            mSessionDateTextView = textView;
        }

        public static DatePickerFragment newInstance(TextView sessionDateTextView, Post post) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setSessionDateTextView(sessionDateTextView);
            fragment.setPost(post);
            return fragment;
        }

        public Post getPost() {
            return mPost;
        }

        public void setPost(Post mPost) {
            this.mPost = mPost;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the session date as the default date in the picker
            int year = sessionDateTime.getYear();
            // Joda numbers months 1 to 12 while DatePickerDialog uses 0 to 11, so month 3 is
            // passed as 2.
            int month = sessionDateTime.getMonthOfYear() - 1;
            int day = sessionDateTime.getDayOfMonth();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's 0-based month is shifted back, so 2 becomes 3. Only the static time
            // changes here; the post and label wait for the time picker.
            sessionDateTime = sessionDateTime.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day);

            DialogFragment newFragment;
            newFragment = TimePickerFragment.newInstance(mSessionDateTextView, mPost);
            // The "timePicker" tag matches the lookup in onCreateView.
            newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private TextView mSessionDateTextView;
        private Post mPost;

        public TimePickerFragment() {

        }

        public void setSessionDateTextView(TextView textView) {
            mSessionDateTextView = textView;
        }

        public static TimePickerFragment newInstance(TextView sessionDateTextView, Post post) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setSessionDateTextView(sessionDateTextView);
            fragment.setPost(post);
            return fragment;
        }

        public Post getPost() {
            return mPost;
        }

        public void setPost(Post mPost) {
            this.mPost = mPost;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the session time as the default time in the picker
            int hour = sessionDateTime.getHourOfDay();
            int minute = sessionDateTime.getMinuteOfHour();

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Date fields set by the date picker are kept; only the hour and minute change.
            sessionDateTime = sessionDateTime.withHourOfDay(hour).withMinuteOfHour(minute);
            mSessionDateTextView.setText(sessionDateTime.toString("EEEE dd MMMM yyyy HH:mm"));
            // The post receives the edited time still in the UTC zone.
            mPost.setSessionDateTime(sessionDateTime);
        }
    }
}
