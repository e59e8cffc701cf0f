/*
 * Base class for the click spans used by the tag builder. Subclasses supply onClick. Drawing only
 * sets underlining from the flag, which is off by default, and leaves the text color to other
 * spans.
 */
package com.prirevia.wisuki.community.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class ClickableStringListener extends ClickableSpan {
    // Data
    private boolean underLine = false;

    public void setUnderLine(boolean underLine) {
        this.underLine = underLine;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(underLine);
    }
}
