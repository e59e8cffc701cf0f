// Stand-in for androidx.databinding.DataBindingUtil (androidx databinding-runtime, not served).
// It inflates a layout and builds the app's checked-in binding for it; the table below takes the
// place of the DataBinderMapperImpl that the data binding compiler would generate.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.databinding.FragmentAccountBindingImpl;
import com.prirevia.wisuki.databinding.FragmentSpotsBindingImpl;

public class DataBindingUtil {

    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            // inflate returned the parent: the layout's root is the child just added.
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(bindingComponent, view, layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        if (layoutId == R.layout.fragment_spots) {
            return (T) new FragmentSpotsBindingImpl(bindingComponent, root);
        }
        if (layoutId == R.layout.fragment_account) {
            return (T) new FragmentAccountBindingImpl(bindingComponent, root);
        }
        throw new IllegalArgumentException("No binding for layout id " + layoutId);
    }
}
