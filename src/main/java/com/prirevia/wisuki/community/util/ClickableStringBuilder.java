/*
 * Applies styling to each registered tag substring inside a SpannableString. The setters collect a
 * color, a size, boldness, an optional rounded background and one click listener per tag, and each
 * returns the builder so calls can chain. build() then spans the first occurrence of each tag with
 * these styles and returns the styled text. setText must be called before build, because build
 * both reads and changes that same SpannableString.
 */
package com.prirevia.wisuki.community.util;

import android.graphics.Typeface;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ClickableStringBuilder is the class responsible for create any SpannableString with
 * the ClickableStringListener objects
 */

public class ClickableStringBuilder {
    // Data
    private int size = 14;
    /**
     * Used as the ForegroundColorSpan color, or as the second argument of RoundedBackgroundSpan;
     * it stays 0 unless setColor is called.
     */
    private int color;
    private boolean bold = false;
    /**
     * Tags are styled in insertion order; registering one tag twice keeps two list entries, but
     * the map keeps only the later listener, so both passes use it.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private BackgroundCornerRadius backgroundCornerRadius;
    private final HashMap<String, ClickableStringListener> clickableStringListeners = new HashMap<>();

    private SpannableString text;

    public ClickableStringBuilder setText(SpannableString text) {
        this.text = text;
        return this;
    }

    public ClickableStringBuilder setTag(String tag, ClickableStringListener clickableStringListener) {
        tags.add(tag);
        clickableStringListeners.put(tag, clickableStringListener);
        return this;
    }

    /**
     * Once this is called, every tag gets a RoundedBackgroundSpan instead of a plain
     * ForegroundColorSpan; the color given here is passed ahead of the builder's own color.
     */
    public ClickableStringBuilder setBackgroundRoundedCorners(float radius, float backgroundHeight, float horizontalPadding, int color) {
        backgroundCornerRadius = new BackgroundCornerRadius(radius, color, backgroundHeight, horizontalPadding);
        return this;
    }

    public ClickableStringBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * The value is in dp, because build creates the AbsoluteSizeSpan with its dip flag set to
     * true; the default is 14.
     */
    public ClickableStringBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    public ClickableStringBuilder setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public SpannableString build() {

        // Plain-text copy used only to find tag positions, so spans added in earlier passes have
        // no effect on the search.
        CharSequence charSequenceText = text.toString();

        for (String tag : tags) {
            // A fresh list and fresh span objects for each tag, because setting one span object on
            // a second range would move it rather than add a second copy.
            ArrayList<CharacterStyle> styles = new ArrayList<>();

            if (backgroundCornerRadius != null) {
                styles.add(new RoundedBackgroundSpan(backgroundCornerRadius.color,
                        color,
                        backgroundCornerRadius.radius,
                        backgroundCornerRadius.backgroundHeight,
                        backgroundCornerRadius.horizontalPadding));
            } else {
                styles.add(new ForegroundColorSpan(color));
            }

            if (bold) {
                styles.add(new StyleSpan(Typeface.BOLD));
            }

            // A tag registered with a null listener is still colored and sized, but it is not
            // clickable.
            if (clickableStringListeners.get(tag) != null) {
                styles.add(clickableStringListeners.get(tag));
            }

            styles.add(new AbsoluteSizeSpan(size, true));

            // Only the first occurrence is styled: for the text "a b a" with tag "a", the result
            // is 0 and only indices 0 to 1 get spans; a tag that is not found gives -1 and is
            // skipped.
            int startIndex = charSequenceText.toString().indexOf(tag);

            if (startIndex >= 0) {
                for (CharacterStyle style : styles) {
                    if (style != null) {
                        // Exclusive, so text joined after the tag (the next links of a post
                        // title) does not take on its styles and its click.
                        text.setSpan(style, startIndex, startIndex + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Each tag that is found overwrites the previous selection, so after the loop the
                // selection covers the last tag found.
                Selection.setSelection(text, startIndex, startIndex + tag.length());
            }
        }

        // Returns the same object passed to setText, now carrying the spans, so a second call to
        // build adds another set of spans over the same ranges.
        return text;
    }

    /**
     * Holds the four values from setBackgroundRoundedCorners until build creates one span per tag
     * from them.
     */
    private static class BackgroundCornerRadius {
        private final float radius;
        private final int color;
        private final float backgroundHeight;
        private final float horizontalPadding;

        public BackgroundCornerRadius(float radius, int color, float backgroundHeight, float horizontalPadding) {
            this.color = color;
            this.radius = radius;
            this.backgroundHeight = backgroundHeight;
            this.horizontalPadding = horizontalPadding;
        }
    }
}
