/*
 * List row for one Pro benefit, holding an image resource id and two string resource ids.
 * onCreateViewHolder inflates the benefit layout into a ViewHolder. That holder's bind copies the
 * three resources into the views. onBindViewHolder binds only when the holder is that ViewHolder
 * type and ignores any other holder.
 */
package com.prirevia.wisuki.adapter_items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.UUID;

public class ProBenefitItem extends AdapterItem<ProBenefitItem.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image;
        private TextView title;
        private TextView description;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.benefit_image);
            title = view.findViewById(R.id.benefit_title);
            description = view.findViewById(R.id.benefit_description);
        }

        public void bind(ProBenefitItem item) {
            image.setImageURI("res:///" + item.imageDrawable);
            // Passing an int to setText looks it up as a string resource id, so title and
            // description must be string resources.
            title.setText(item.title);
            description.setText(item.description);
        }
    }

    private int imageDrawable, title, description;
    private String id;

    public ProBenefitItem(int imageDrawable, int title, int description) {
        this.imageDrawable = imageDrawable;
        this.title = title;
        this.description = description;
        // Each instance gets a fresh random UUID, so two items built with the same resources still
        // have different ids.
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getDefaultLayout(), parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(this);
        }
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.item_pro_benefit;
    }
}
