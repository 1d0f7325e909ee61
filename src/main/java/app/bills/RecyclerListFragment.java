package app.bills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.RecordAdapter;
import androidx.loader.content.Loader;
import app.core.MainThreadBus;
import loader.JsonArrayLoader;

import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.BillActivity;

import org.json.JSONArray;

public abstract class RecyclerListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    protected RecordAdapter adapter;

    protected SwipeRefreshLayout swipeRefresh;

    protected RecyclerView recyclerView;

    /**
     * The same id is used by initLoader here and by subclass restartLoader calls;
     * LoaderManager.getInstance(this) scopes ids to this fragment.
     */
    protected int loaderId = 18;

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset clears the list.
        adapter.setItems(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleResult(loader, (JSONArray) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; each loader depends only on getCacheKey().
        return new JsonArrayLoader(this.getContext(), getCacheKey());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = createAdapter();
        // Depends on onCreateView having already set recyclerView.
        recyclerView.setAdapter(adapter);

        // initLoader reuses an existing loader with this id, and its data if any, instead of
        // starting a new fetch.
        LoaderManager.getInstance(this).initLoader(loaderId, null, this);
    }

    protected abstract RecordAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout's root must be a SwipeRefreshLayout, or this cast fails.
        swipeRefresh = (SwipeRefreshLayout)inflater.inflate(getLayoutId(), container, false);
        setupSwipeRefresh(swipeRefresh);
        recyclerView = swipeRefresh.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(createLayoutManager());
        return swipeRefresh;
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract int getLayoutId();

    protected abstract String getCacheKey();

    protected abstract int getRefreshFailedMessage();

    protected abstract int getRefreshDoneMessage();
    @Override
    public void onPause() {
        super.onPause();
        MainThreadBus.instance.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainThreadBus.instance.register(this);
    }

    public void handleResult(Loader loader, JSONArray result) {
        // A snackbar appears only if a spinner was running, and the cast requires a BillActivity
        // host.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            ((BillActivity)getActivity()).showSnackbar(
                    result == null ? getRefreshFailedMessage() : getRefreshDoneMessage());
        }
        // A null result keeps the items already shown.
        if (result != null) {
            adapter.setItems(result);
        }
    }

    /**
     * Does nothing by default; subclasses override it to start a load.
     */
    protected void refresh(boolean force) {

    }

    protected void setupSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
        swipeRefresh.setColorSchemeResources(R.color.brand_pink, R.color.brand_blue,
                R.color.brand_dark, R.color.brand_succeed);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Every pull calls refresh(true).
                        refresh(true);
                    }
                });
    }
}
