/*
 * A text view that shows a star glyph in the typeface from Utils.getFontello and marks favorite
 * state by color: the accent color when selected, the disabled text color when not. Selecting
 * through setSelected also plays a short pulse, while setDefaultSelected only sets the color, for
 * showing an initial state.
 */
package com.prirevia.wisuki.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.util.Utils;

public class FavoriteStarView extends TextView {
    public FavoriteStarView(Context context) {
        super(context);
        setTypeface(Utils.getFontello(getContext()));
        setText(getContext().getString(R.string.star_icon));
    }

    public FavoriteStarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTypeface(Utils.getFontello(getContext()));
        setText(getContext().getString(R.string.star_icon));
    }

    public FavoriteStarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Utils.getFontello(getContext());
        setTypeface(Utils.getFontello(getContext()));
        setText(getContext().getString(R.string.star_icon));
    }

    private void animateStar() {
        AnimatorSet s = new AnimatorSet();
        // With a single target value each axis scales from its current value to 1.2, then the one
        // reversed repeat brings it back, 150 ms each way and 300 ms in all.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1.2f);
        scaleX.setDuration(150);
        scaleY.setDuration(150);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setRepeatCount(1);
        scaleY.setRepeatCount(1);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        s.playTogether(scaleX, scaleY);
        s.start();
    }

    public void setDefaultSelected(boolean isSelected) {
        setStarColor(isSelected);
    }

    private void setStarColor(boolean isSelected) {
        if (isSelected) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.accent_color));
        } else {
            setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        animateStar();
        setStarColor(selected);
    }
}
