package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import app.net.JsonArrayRequest;
import au.com.selrenor.android.merchant.App;

/**
 * Loads the JSON array at the URL it is keyed by through App's request queue. A failed request
 * delivers null.
 */
public class JsonArrayLoader extends AsyncTaskLoader<JSONArray> {

    private final String url;

    private JSONArray data;

    public JsonArrayLoader(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public JSONArray loadInBackground() {
        // Runs on the loader's background thread and waits there for Volley's answer.
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, future, future);
        App.getAppInstance().getRequestQueue().add(request);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    @Override
    public void deliverResult(JSONArray data) {
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A loaded array is handed out again; otherwise (first start or a failed load) it loads.
        if (data != null) {
            deliverResult(data);
        } else {
            forceLoad();
        }
    }
}
