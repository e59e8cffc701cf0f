/*
 * Fetches the receipts of the session's user through ForecastApi and shows them in a list, or
 * shows one of two overlay views when there is nothing to list. onCreate sets up the toolbar, adds
 * both overlays hidden to the root layout and starts the first load. loadReceipts shows the
 * spinner, and its callback decides whether the list, the no-transactions view or the
 * network-error view appears.
 */
package com.prirevia.wisuki.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter.PurchaseHistoryAdapter;
import com.prirevia.wisuki.adapter_items.PurchaseItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;

import java.util.ArrayList;

/**
 * Lists the receipts of the current user, or says there are none.
 */
public class PurchaseHistory extends AppCompatActivity {

    private ListView mListView;
    private ProgressBar mSpinner;
    private View mNoTransactionsEmptyState;
    private View mNetworkErrorEmptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.purchase_history_title));
        setSupportActionBar(toolbar);
        // Not null here, because the toolbar was installed as the action bar on the line before.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        mListView = findViewById(R.id.purchaseHistoryListView);
        mSpinner = findViewById(R.id.purchaseHistorySpinner);
        RelativeLayout rootLayout = findViewById(R.id.purchaseHistoryRootLayout);

        // This overlay gets no action, unlike the network one below.
        mNoTransactionsEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NO_TRANSACTIONS, rootLayout, null);
        mNoTransactionsEmptyState.setVisibility(View.GONE);
        rootLayout.addView(mNoTransactionsEmptyState);
        mNetworkErrorEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK, rootLayout,
                new EmptyStates.EmptyStateAction() {
                    @Override
                    public void onClick() {
                        // The listener reads the field when it is clicked, after the assignment
                        // above has finished. It hides the error view so that loadReceipts starts
                        // over with only the spinner showing.
                        mNetworkErrorEmptyState.setVisibility(View.GONE);
                        loadReceipts();
                    }
                });
        mNetworkErrorEmptyState.setVisibility(View.GONE);
        rootLayout.addView(mNetworkErrorEmptyState);

        loadReceipts();
    }

    private void loadReceipts() {
        mSpinner.setVisibility(View.VISIBLE);
        ForecastApi.getReceipts(Session.getInstance(this).getUser(), new OnApiRequestDone<ArrayList<PurchaseItem>>() {
            @Override
            public void onSuccess(ArrayList<PurchaseItem> result) {
                mSpinner.setVisibility(View.GONE);
                // An empty list gets the no-transactions view instead of an adapter, so the list
                // stays blank.
                if (result.isEmpty()) {
                    // bringToFront moves the view last in the root layout's child order, so it
                    // draws over the list and the spinner.
                    mNoTransactionsEmptyState.bringToFront();
                    mNoTransactionsEmptyState.setVisibility(View.VISIBLE);
                } else {
                    mListView.setAdapter(new PurchaseHistoryAdapter(PurchaseHistory.this, result));
                }
            }

            @Override
            public void onError(Exception e) {
                // Every failure ends here, and the error view's action retries the load.
                mSpinner.setVisibility(View.GONE);
                mNetworkErrorEmptyState.bringToFront();
                mNetworkErrorEmptyState.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen rather than navigating to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
