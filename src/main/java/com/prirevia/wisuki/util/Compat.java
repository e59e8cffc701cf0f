/*
 * Calls View.setBackground directly, with the NewApi lint warning suppressed for that call.
 */
package com.prirevia.wisuki.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

public class Compat {

    @SuppressLint("NewApi")
    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }
}
