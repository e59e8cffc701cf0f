// Stand-in for org.solovyev.android.views.llm.LinearLayoutManager (linear-layout-manager 0.5,
// served but built on the old support library, so it fails on load). androidx's
// LinearLayoutManager already measures wrap_content lists, which is what that one added.
package org.solovyev.android.views.llm;

import android.content.Context;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
