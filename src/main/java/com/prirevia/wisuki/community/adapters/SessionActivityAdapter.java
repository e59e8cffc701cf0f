/*
 * Lists activities for a session as rows with an icon, a name and a selection marker that flips on
 * tap. The selected state lives on each SessionActivity object rather than in the adapter. The
 * caller's list therefore reflects taps, and every bind reads the state back from it.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.SessionActivity;
import com.prirevia.wisuki.community.util.Utils;

import java.util.ArrayList;

public class SessionActivityAdapter extends RecyclerView.Adapter<SessionActivityAdapter.ActivityViewHolder> {

    private ArrayList<SessionActivity> activities;
    /**
     * Loaded once in the constructor and shared by every row's icon text.
     */
    private Typeface font;

    public static class ActivityViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.activityIconTV) TextView activityIconTextView;
        @BindView(R.id.activityNameTV) TextView activityNameTextView;
        @BindView(R.id.selectedV) View selectedView;
        @BindView(R.id.activityRL) RelativeLayout activityRelativeLayout;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public SessionActivityAdapter(Context context, ArrayList<SessionActivity> activities){
        this.activities = activities;
        font = Utils.getFontello(context);
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, because RecyclerView adds the row itself.
        View viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item, parent, false);
        return new ActivityViewHolder(viewHolder);
    }

    @Override
    public void onBindViewHolder(final ActivityViewHolder holder, int position) {
        final SessionActivity activity = activities.get(position);
        holder.activityIconTextView.setTypeface(font);
        // The icon is text, drawn in the typeface set just above.
        holder.activityIconTextView.setText(activity.getActivityIcon());
        holder.activityNameTextView.setText(activity.getActivityName());
        // Set on every bind because holders are reused from rows with another state.
        int visibility = activity.isSelected() ? View.VISIBLE : View.INVISIBLE;
        holder.selectedView.setVisibility(visibility);
        holder.activityRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the model first, then shows the new state on this row directly, without
                // notifying the adapter.
                activity.setSelected(!activity.isSelected());
                int visibility = activity.isSelected() ? View.VISIBLE : View.INVISIBLE;
                holder.selectedView.setVisibility(visibility);
            }
        });
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }
}
