/*
 * A horizontal bar that shows an information message on the left and a tappable action label on
 * the right. Each constructor inflates the layout into this view and installs a default action
 * that shows a short "Click" toast; once inflation finishes, the two labels are looked up, placed
 * by layout rules and wired so a tap on the action label runs whichever action is current.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevia.wisuki.R;

public class AirplaneModeView extends RelativeLayout {

    private TextView mInformationTextView;
    private TextView mActionTextView;
    private Action mCallbackAction;

    public AirplaneModeView(Context context) {
        super(context);
        initializeViews(context);
    }

    public AirplaneModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public AirplaneModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    /**
     * Runs from every constructor, so each instance starts with the toast action until setAction
     * replaces it.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallbackAction = new Action() {
            @Override
            public void onAction() {
                Toast.makeText(context, "Click", Toast.LENGTH_SHORT).show();
            }
        };

        // Passing this as the root makes the layout's views children of this view instead of a
        // separate tree.
        inflater.inflate(R.layout.airplane_mode_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The setters below use these two fields, so they work only after this lookup has run.
        mInformationTextView = findViewById(R.id.informationTV);
        mActionTextView = findViewById(R.id.actionTV);

        RelativeLayout.LayoutParams actionTvLayoutParams = (LayoutParams) mActionTextView.getLayoutParams();
        actionTvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionTvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams informationTvLayoutParams = (LayoutParams) mInformationTextView.getLayoutParams();
        informationTvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        informationTvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Keeping the information text left of the action label makes a long message end before it
        // instead of running underneath.
        informationTvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.actionTV);

        mActionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so an action passed to setAction later still
                // takes effect without registering a new listener.
                mCallbackAction.onAction();
            }
        });

        setClickable(true);
    }

    public void setInformationText(String informationText) {
        mInformationTextView.setText(informationText);
    }

    public void setAction(Action callbackAction) {
        this.mCallbackAction = callbackAction;
    }

    public void setActionText(String actionText) {
        mActionTextView.setText(actionText);
    }

    public void setInformationTextColor(int color) {
        mInformationTextView.setTextColor(color);
    }

    public void setActionTextColor(int color) {
        mActionTextView.setTextColor(color);
    }

    public interface Action {
        void onAction();
    }

}
