package app.bills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.selrenor.android.merchant.R;

import com.squareup.otto.Subscribe;

import adapter.InvoicesAdapter;
import adapter.RecordAdapter;
import event.BillUpdatedEvent;
import app.net.ApiUrls;

/**
 * Lists payment history from the pay-history URL, using the base class's layout, loader and result
 * handling. A BillUpdatedEvent on the bus, received only while resumed, forces a refresh. The
 * intro header is shown or hidden by the adapter's item-count callback. refresh throttles every
 * call to one load per 15 seconds, whatever the flag says.
 */
public class InvoicesFragment extends RecyclerListFragment {

    private View introView;

    private long lastRefreshTime = 0;

    @Override
    protected RecordAdapter createAdapter() {
        InvoicesAdapter adapter = new InvoicesAdapter();
        // The adapter is built in onActivityCreated, after onCreateView has set introView, so the
        // callback can use it; a count of 0 hides the intro.
        adapter.setOnItemCountChangedListener(new InvoicesAdapter.OnItemCountChangedListener() {
            @Override
            public void onItemCountChanged(int count) {
                introView.setVisibility(count==0?View.GONE:View.VISIBLE);
            }
        });
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        introView = v.findViewById(R.id.history_intro);
        return v;
    }

    @Subscribe
    public void onHistoryList(BillUpdatedEvent event) {
        // Passes true, but refresh still applies the 15 second limit.
        refresh(true);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void refresh(boolean isSwipeRefresh) {
        // reloads at most once every 15 seconds; otherwise just stops the spinner
        long currentTime = SystemClock.elapsedRealtime();
        // Example: with the last load at 100000 ms, a swipe at 110000 ms (10000 < 15000) loads
        // nothing, and since handleResult never runs, no snackbar appears.
        if (currentTime-lastRefreshTime>=15000L) {
            // When the list is hidden no spinner is set, so handleResult shows no snackbar for
            // that load.
            if (swipeRefresh.getVisibility() == View.VISIBLE) {
                swipeRefresh.setRefreshing(true);
            }
            lastRefreshTime = SystemClock.elapsedRealtime();
            LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
        }
        else {
            // A pull turns the spinner on by itself, so a throttled pull has to turn it off here.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invoices;
    }

    @Override
    protected String getCacheKey() {
        return ApiUrls.getInstance().getPayHistoryUrl();
    }

    @Override
    protected int getRefreshFailedMessage() {
        return R.string.history_refresh_failed;
    }

    @Override
    protected int getRefreshDoneMessage() {
        return R.string.history_refresh_done;
    }
}
