/*
 * Shows the merchant's open bills in a pull-to-refresh list that swaps with an empty view when
 * there are none, plus a create-payment button. A reload runs along refresh → restartLoader → the
 * base onCreateLoader (a JsonArrayLoader keyed on the pay URL) → onLoadFinished → handleResult.
 * handleResult fills the adapter, stores the bill count in AccountStore, sets the button's
 * visibility and posts a bus event. Bus events for payment requests and device motion start
 * refreshes; the base class registers with the bus only between onResume and onPause. settings is
 * read in onCreateView, so it must be injected before the view is built.
 */
package app.bills;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.AccountStore;
import adapter.BillsAdapter;
import adapter.RecordAdapter;
import androidx.loader.content.Loader;
import app.core.MainThreadBus;
import event.BillsLoadedEvent;
import event.MotionEvent;
import event.PaymentRequestEvent;
import event.RequestFailedEvent;
import app.net.ApiUrls;
import settings.Settings;

import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.BillActivity;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;

public class BillsFragment extends InjectableBillsFragment {

    /**
     * Set through BillsFragmentMembers.injectSettings; from onCreateView on it decides the
     * instruction text and the payment button's visibility.
     */
    Settings settings;

    private Button createPaymentButton;

    /**
     * A second SwipeRefreshLayout with its own spinner, shown instead of the list when there are
     * no bills; handleResult checks its spinner before the list's.
     */
    private SwipeRefreshLayout emptyView;

    /**
     * Time from SystemClock.elapsedRealtime when the last reload started; the starting value 0
     * makes the first automatic refresh pass the 15 second gate.
     */
    private long lastRefreshTime = 0;

    private void setupPaymentButton() {
        createPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing unless the host is a BillActivity.
                if (getActivity() instanceof BillActivity) {
                    ((BillActivity)getActivity()).startPaymentRequest();
                }
            }
        });
    }

    private void updatePaymentButtonVisibility() {
        // The count comes from AccountStore, which handleResult updates after each successful
        // load, so before the first load the button reflects whatever AccountStore already holds.
        if (settings.isQrEnabled() && AccountStore.getInstance().getBillCount()>0) {
            createPaymentButton.setVisibility(View.VISIBLE);
        }
        else {
            createPaymentButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast relies on the loader built by onCreateLoader returning a JSONArray; a null
        // result passes through and handleResult treats it as a failure.
        handleResult(loader, (JSONArray) data);
    }

    @Override
    protected RecordAdapter createAdapter() {
        return new BillsAdapter();
    }

    @Subscribe
    public void onChangeBillRequest(PaymentRequestEvent requestEvent) {
        // A null bill forces a full reload that skips the throttle; otherwise the single bill is
        // added to the adapter with no network call, and the stored count and the button stay
        // unchanged.
        if (requestEvent.bill == null) refresh(true);
        else ((BillsAdapter)adapter).addBill(requestEvent.bill);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base onCreateView is not used because fragment_bills holds both the list's
        // SwipeRefreshLayout and the empty view, so swipeRefresh is not the root here.
        View v = inflater.inflate(getLayoutId(), container, false);
        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        setupSwipeRefresh(swipeRefresh);

        emptyView = v.findViewById(R.id.empty_view);
        setupSwipeRefresh(emptyView);
        emptyView.findViewById(R.id.bill_request_refresh).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        refresh(true);
                    }
                });
        // The QR or plain instruction is chosen once, when the view is created; Html.fromHtml
        // renders any markup in the string.
        String introString = getString(settings.isQrEnabled() ? R.string.instructions_qr_enabled : R.string.instructions);

        ((TextView)emptyView.findViewById(R.id.merchant_instruction)).setText(
                Html.fromHtml(introString));
        recyclerView = swipeRefresh.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(createLayoutManager());

        createPaymentButton = v.findViewById(R.id.button_create_payment);
        updatePaymentButtonVisibility();
        setupPaymentButton();

        return v;
    }

    @Subscribe
    public void onDeviceMoved(MotionEvent event) {
        refresh(false);
    }

    @Override
    public void refresh(boolean isSwipeRefresh) {
        // automatic refreshes are skipped within 15 seconds of the previous one
        long currentTime = SystemClock.elapsedRealtime();
        // Example: with the last reload at 10000 ms, an automatic refresh at 20000 ms is skipped
        // (10000 < 15000) and one at 25000 ms runs; a swipe always runs.
        if (isSwipeRefresh || currentTime-lastRefreshTime>=15000L) {
            // The spinner goes on whichever container is visible, so handleResult later finds it
            // refreshing and shows a snackbar.
            if (swipeRefresh.getVisibility() == View.VISIBLE) {
                swipeRefresh.setRefreshing(true);
            }
            else {
                emptyView.setRefreshing(true);
            }
            updatePaymentButtonVisibility();
            // The time is stamped when the load starts, not when it finishes.
            lastRefreshTime = SystemClock.elapsedRealtime();
            // restartLoader drops the current loader and calls onCreateLoader again, which forces
            // a new fetch instead of returning cached data.
            LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bills;
    }

    @Override
    protected String getCacheKey() {
        return ApiUrls.getInstance().getPayUrl();
    }

    @Override
    protected int getRefreshFailedMessage() {
        return R.string.bill_request_refresh_failed;
    }

    @Override
    protected int getRefreshDoneMessage() {
        return R.string.bill_request_refresh_done;
    }

    @Override
    public void handleResult(Loader loader, JSONArray result) {
        // A snackbar appears only when a spinner was running; the first load from initLoader
        // starts none, so it shows no snackbar. The else-if keeps it to one snackbar.
        if (emptyView.isRefreshing()) {
            emptyView.setRefreshing(false);
            ((BillActivity)getActivity()).showSnackbar(
                    result == null ? getRefreshFailedMessage() : getRefreshDoneMessage());
        }
        else if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            ((BillActivity)getActivity()).showSnackbar(
                    result == null ? getRefreshFailedMessage() : getRefreshDoneMessage());
        }

        // A failed load (null) keeps the previous items and count, and posts RequestFailedEvent
        // instead of BillsLoadedEvent.
        if (result != null) {
            adapter.setItems(result);
            AccountStore.getInstance().setBillCount(result.length());
            updatePaymentButtonVisibility();
            MainThreadBus.instance.post(new BillsLoadedEvent());
        }
        else {
            MainThreadBus.instance.post(new RequestFailedEvent());
        }

        // A null result also counts here: both a failure and an empty array switch to the empty
        // view.
        if (result != null && result.length()!=0) {
            emptyView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
